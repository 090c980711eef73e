package com.renvovik.osaathibaaghiduaatifaslam;

import java.util.Locale;

/**
 * Formats a playback time for the music controls.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * "m:ss" below an hour, "h:mm:ss" from an hour on; 61000 gives "1:01", 3723000 "1:02:03".
	 */
	public static String format(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
