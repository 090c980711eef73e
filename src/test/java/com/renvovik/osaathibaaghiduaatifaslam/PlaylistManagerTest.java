/*
 * Sends intents to Audio279009_PlaylistManager one at a time and checks what each leaves behind.
 * Each intent is handled by a fresh IntentService instance, whose onHandleIntent runs on the test
 * thread. The checks cover the broadcasts sent, the status readStatus reports, the playlist held
 * by the manager's static current-playlist slot, and the file in the app's files directory. A
 * playlist is handed over with setCurrentPlaylist; expand fills it from resource arrays and can
 * save it afterwards. Save writes it, and load reads it back unless the file is missing, older
 * than EXTRA_MAX_AGE_MILLISECS, unreadable or cancelled. Tests clear the slot before a load so
 * that a null or new object shows what the load did.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static com.renvovik.osaathibaaghiduaatifaslam.Audio279009_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Folder given to the handed playlist; the EXPANDED broadcast carries it as EXTRA_PLAYLIST_ID.
	 */
	private static final String FOLDER = "Audio279009/playlist_764059_679314_279009";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(String action)
	{
		// Every intent names the same file and a maximum age of 86400000 ms, one day.
		return new Intent(action, null, app, Audio279009_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, "Audio279009_playlist.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	}

	private Intent expand()
	{
		// Expand takes the resource ids of four parallel arrays, and SAVE_AFTER_EXPANDING makes it
		// save too, so its last broadcast is SAVED.
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio279009_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio279009_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio279009_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio279009_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/** Handles the intent in a new manager, as the system runs it; returns the last broadcast. */
	private Intent handle(Intent intent)
	{
		// A new service for each intent, as the system would create, with onHandleIntent called
		// directly so its broadcasts have been sent on return.
		Robolectric.buildIntentService(Audio279009_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		return last();
	}

	private Intent last()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast; throws if none has been sent.
		return sent.get(sent.size() - 1);
	}

	/** A playlist as the activity builds it, handed to the manager. */
	private Playlist handOver(boolean withTracks)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = FOLDER;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Without tracks the handed playlist is empty, and expand must fill that same playlist.
		if (withTracks)
		{
			builder.setTracks(array(R.array.Audio279009_track_files), array(R.array.Audio279009_track_titles),
					array(R.array.Audio279009_track_descriptions), array(R.array.Audio279009_track_types));
		}
		Playlist playlist = builder.build();
		// Puts the playlist in the manager's static slot, where save and expand read it.
		setCurrentPlaylist(playlist);
		return playlist;
	}

	private String[] array(int id)
	{
		return app.getResources().getStringArray(id);
	}

	private void save(byte[] data) throws Exception
	{
		// Writes raw bytes to the file the manager reads; mode 0 is private and replaces any
		// earlier content.
		try (OutputStream out = app.openFileOutput("Audio279009_playlist.json", 0))
		{
			out.write(data);
		}
	}

	@Test
	public void expandBuildsTheHandedPlaylistFromTheResourceArraysThenSaves()
	{
		Playlist empty = handOver(false);
		assertEquals(BROADCAST_PLAYLIST_SAVED, handle(expand()).getAction());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
		assertEquals(FOLDER, sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		Playlist built = getCurrentPlaylist();
		// The expanded playlist is still the handed one, and it keeps the handed folder and repeat
		// mode.
		assertTrue(built.isSamePlaylist(empty));
		assertEquals(FOLDER, built.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, built.repeatMode);
		for (int i = 0; i < 3; i++)
		{
			AudioItem item = built.getItem(i);
			// Each item matches the resource arrays at the same index, with track type AUDIO_FILE.
			assertEquals(Arrays.asList(array(R.array.Audio279009_track_files)[i], array(R.array.Audio279009_track_titles)[i],
					array(R.array.Audio279009_track_descriptions)[i], TrackType.AUDIO_FILE),
					Arrays.asList(item.uri, item.title, item.description, item.trackType));
		}
		assertEquals(3, built.size());
		assertTrue(new File(app.getFilesDir(), "Audio279009_playlist.json").length() > 0);
	}

	@Test
	public void savedPlaylistLoadsBackWithEverythingAReloadNeeds()
	{
		Playlist saved = handOver(true);
		saved.title = "Tones";
		saved.ownerClassName = Audio279009.class.getName();
		saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		saved.shuffleOrder = Arrays.asList(2, 0, 1);
		// Index, shuffle order and tag fields are set so the round trip below can show they
		// survive.
		saved.setCurrentIndex(1);
		saved.items.get(1).artist = "Artist";
		saved.items.get(1).album = "Album";
		saved.items.get(1).year = "2024";
		assertEquals(BROADCAST_PLAYLIST_SAVED, handle(intent(ACTION_SAVE)).getAction());
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		setCurrentPlaylist(null);
		assertEquals(BROADCAST_PLAYLIST_LOADED, handle(intent(ACTION_LOAD)).getAction());
		// A successful load sets the status to FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		Playlist loaded = getCurrentPlaylist();
		assertNotSame(saved, loaded);
		// All fields a reload uses are compared in one list, with the loaded current index last.
		assertEquals(Arrays.asList(saved.playlistId, saved.folder, saved.title, saved.ownerClassName, saved.loadMode,
						saved.playlistMode, saved.repeatMode, saved.sourceType, saved.items, saved.shuffleOrder, 1),
				Arrays.asList(loaded.playlistId, loaded.folder, loaded.title, loaded.ownerClassName, loaded.loadMode,
						loaded.playlistMode, loaded.repeatMode, loaded.sourceType, loaded.items, loaded.shuffleOrder,
						loaded.getCurrentIndex()));
	}

	private void assertNotLoaded(PlaylistStatus status)
	{
		Intent sent = handle(intent(ACTION_LOAD));
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
		assertEquals(status.name(), sent.getStringExtra(EXTRA_STATUS));
		assertEquals(status, readStatus(app));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void loadReportsNoFileAStaleFileAndABrokenFileWithoutLoading() throws Exception
	{
		setCurrentPlaylist(null);
		assertNotLoaded(PlaylistStatus.NOT_FOUND);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(handOver(true));
		setCurrentPlaylist(null);
		// 86400001 ms is one day plus 1 ms, just past the 86400000 ms limit, so the load reports
		// STALE.
		file.savedAtMillis -= 86400001L;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		file.write(new DataOutputStream(bytes));
		save(bytes.toByteArray());
		assertNotLoaded(PlaylistStatus.STALE);
		// Back inside the limit, but only the first half of the bytes is saved, so reading fails
		// with ERROR_LOADING.
		file.savedAtMillis += 86400001L;
		bytes.reset();
		file.write(new DataOutputStream(bytes));
		save(Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
		assertNotLoaded(PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void cancelWinsOverAQueuedLoadAndACancelledBuildGivesNothing()
	{
		handOver(true);
		handle(intent(ACTION_SAVE));
		setCurrentPlaylist(null);
		Intent cancel = intent(ACTION_CANCEL);
		Audio279009_PlaylistManager manager =
				Robolectric.buildIntentService(Audio279009_PlaylistManager.class, cancel).create().get();
		// Cancel is delivered through onStartCommand before a load is handled on the same
		// instance; the load then ends in ERROR with CANCELLED_LOADING and sets no playlist.
		manager.onStartCommand(cancel, 0, 1);
		manager.onHandleIntent(intent(ACTION_LOAD));
		assertEquals(BROADCAST_ERROR, last().getAction());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
		assertNull(getCurrentPlaylist());
		Playlist.Builder builder = new Playlist.Builder(FOLDER, 0);
		// A Builder cancelled before tracks are added builds null.
		builder.cancel();
		assertNull(builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"AUDIO_FILE"}).build());
	}
}
