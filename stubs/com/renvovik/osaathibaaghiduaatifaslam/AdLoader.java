// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
	private AdLoader()
	{
	}

	/**
	 * With no ad to show, the ad area is hidden.
	 */
	public static void load(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * There is no ad to reload.
	 */
	public static void reload()
	{
	}
}
