package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The saved player type, STREAM when none is saved.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
