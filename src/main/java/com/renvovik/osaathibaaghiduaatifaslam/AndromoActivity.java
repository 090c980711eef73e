package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: it sets the content view and the action bar, and tells the
 * subclass the colours of its toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	/**
	 * Once the activity is set up, the subclass gets the toolbar's colour as its swatch; -1 for the
	 * text colour keeps the toolbar theme's own colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the activity's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/**
	 * Finishes the options menu that the subclass inflated with the given inflater.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * The class names, relative to the package, of the activities that list this one.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Decides whether a parent activity can be reached from an activity.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the activity's parent list names an activity other than itself.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle)
		{
			String self = activity.getClass().getName();
			String prefix = activity.getPackageName() + ".";
			for (String name : activity.getParentClassNamesArray())
			{
				if (!self.equals(prefix + name))
				{
					return true;
				}
			}
			return false;
		}
	}
}
