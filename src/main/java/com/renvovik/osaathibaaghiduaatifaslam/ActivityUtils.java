/*
 * Finds the display label for one of the app's screens by resolving a name from a string-array
 * resource through the package manager, and falls back to the application's own label.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/**
	 * The label of the activity at an index of activity_000_classes, or the app's label for -1.
	 */
	public static String getActivityTitle(Context context, int index)
	{
		PackageManager packageManager = context.getPackageManager();
		if (index != -1)
		{
			String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
			try
			{
				// Names in the array are relative to the package, so "Foo" is looked up as
				// packageName + ".Foo". An unknown name is printed and then falls through to the
				// app label.
				return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + name), 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
