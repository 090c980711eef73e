/*
 * Checks how Audio279009 gets its playlist from Audio279009_PlaylistManager on a first start, on a
 * second start and on refresh. The tests read three things: the manager's broadcasts, the saved
 * status and the playlist the adapter shows. On a first start there is no saved file, so the
 * manager reports not loaded, expands the playlist from the resource arrays and saves it. A later
 * start within the age limit loads that saved file instead. Refresh expands again while the
 * refresh item shows its spinner.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist shown(Audio279009 activity)
	{
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/** The playlist manager's broadcasts so far, by their last word. */
	private List<String> managerBroadcasts()
	{
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().contains(".PlaylistManager.broadcast."))
			{
				// Keeps the text after the last dot, so
				// "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes PLAYLIST_SAVED.
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	@Test
	public void firstStartExpandsAndListsTheTracks()
	{
		Audio279009 activity = Host.launch().get();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio279009_PlaylistManager.readStatus(activity));
		String[] titles = activity.getResources().getStringArray(R.array.Audio279009_track_titles);
		String[] descriptions = activity.getResources().getStringArray(R.array.Audio279009_track_descriptions);
		String rows = "";
		for (int i = 0; i < titles.length; i++)
		{
			rows += "  " + titles[i] + " - " + descriptions[i] + "\n";
		}
		// Every row is unmarked on a first start; matching from ")\n" ties the rows to the end of
		// the controls line.
		assertTrue(Host.screen(activity), Host.screen(activity).endsWith(")\n" + rows));
	}

	@Test
	public void secondStartWithinADayLoadsTheSavedTrackAndShuffleOrder()
	{
		ActivityController<Audio279009> first = Host.launch();
		Playlist playlist = shown(first.get());
		playlist.setCurrentIndex(1);
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		// Pausing and stopping, then pumping, runs what the stop starts, so the changed index and
		// shuffle order are saved before the relaunch.
		first.pause().stop();
		Host.pump();
		first.destroy();
		// Cleared so the broadcast list holds only the second launch's.
		shadowOf(app).clearBroadcastIntents();
		Audio279009 activity = Host.launch().get();
		assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
		assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
		Playlist loaded = shown(activity);
		assertNotSame(playlist, loaded);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Arrays.asList(2, 0, 1), loaded.shuffleOrder);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The loaded current index, 1, is the row shown bold.
		assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getTypeface().getStyle());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilExpanded()
	{
		Audio279009 activity = Host.launch().get();
		Playlist before = shown(activity);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The action view stays expanded while the expand runs and through Host.run, and collapses
		// only once the pump delivers the result.
		assertTrue(refresh.isActionViewExpanded());
		Intent expand = shadowOf(app).getNextStartedService();
		assertEquals("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.EXPAND", expand.getAction());
		Host.run(expand);
		assertTrue(refresh.isActionViewExpanded());
		Host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertNotSame(before, shown(activity));
		// A new playlist object with items equal to the old ones.
		assertEquals(before.items, shown(activity).items);
	}
}
