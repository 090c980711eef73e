/*
 * Launches the main activity through Host and checks its start screen. One test prints Host's text
 * rendering of the title, player line and track list and compares it to an exact string. The other
 * checks that each visible music control button has a width and lies inside its parent row.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start screen; it also serves as the README's run of the app, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Test
	public void opensWithTitleControlsAndTracksInOrder()
	{
		Audio279009 activity = Host.launch().get();
		String screen = Host.screen(activity);
		System.out.println(screen);
		// The expected text fixes the track order as Morning Chime, Low Hum, Evening Bell, each
		// shown as title - description.
		assertEquals("title: Tones\n"
				+ "now playing:   [0:00 / 0:00]  (play) (prev) (next) (shuffle) (repeat)\n"
				+ "  Morning Chime - A bright 880 Hz tone\n"
				+ "  Low Hum - A soft 220 Hz tone\n"
				+ "  Evening Bell - A 440 Hz tone that fades out\n", screen);
	}

	@Test
	public void musicControlButtonsAllFitOnTheDefaultScreen()
	{
		Audio279009 activity = Host.launch().get();
		// Both play and pause are listed; only visible buttons are checked, so one hidden by the
		// current state is skipped.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat })
		{
			View button = activity.findViewById(id);
			View row = (View) button.getParent();
			if (button.getVisibility() == View.VISIBLE)
			{
				String name = activity.getResources().getResourceEntryName(id);
				assertTrue(name + " has no width", button.getWidth() > 0);
				// A button fits when its left edge is not negative and its right edge is within
				// the row's width, both in the row's coordinates.
				assertTrue(name + " lies outside the row", button.getLeft() >= 0 && button.getRight() <= row.getWidth());
			}
		}
	}
}
