/*
 * Runs Audio279009 as Host launches it, with the real AudioService bound and every track's media
 * lasting 60000 ms in ShadowMediaPlayer. Tests tap rows and controls and pick menu items. They
 * then check the service state, the adapter's playlist and the text Host.screen builds from the
 * views. Time passes only when the main looper is idled for a given span, which moves both the
 * shadow player's position and the UI's timers such as the pause blink. Host.pump after each
 * action runs any services the action started, so state is settled before each assert.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private Audio279009 activity;

	private void launch()
	{
		// Host.launch clears services and the current playlist, so each test starts from the
		// resource playlist with nothing playing.
		activity = Host.launch().get();
	}

	private View row(int index)
	{
		// Index into the list's laid-out child views; assertShows reads rows 0 to 2 this way.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void tap(View view)
	{
		view.performClick();
		// Pump so services started by the click have run before the test checks anything.
		Host.pump();
	}

	private void click(int id)
	{
		tap(activity.findViewById(id));
	}

	private void menu(int id)
	{
		// The item is looked up in the shadow's options menu and handed to onOptionsItemSelected
		// as a user's pick would be.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		Host.pump();
	}

	private void advance(long millis)
	{
		// idleFor runs every looper task due within the span, which advances the shadow player's
		// clock and the activity's posted timers together.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	private Playlist playlist()
	{
		// The playlist object the adapter shows; tests change items on it, for example their uri,
		// before tapping.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/** The now-playing line of the screen, and the one row in bold, the current one. */
	private void assertShows(String nowPlaying, int currentRow)
	{
		// A 20 ms idle lets pending UI updates run before the screen text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		String screen = Host.screen(activity);
		// screen() appends " (prev)" right after the play or pause marker, so this match pins the
		// whole line from title to that marker.
		assertTrue(screen, screen.contains("now playing: " + nowPlaying + " (prev)"));
		for (int i = 0; i < 3; i++)
		{
			Typeface face = ((TextView) row(i).findViewById(R.id.title)).getTypeface();
			// Exactly one row, currentRow, must be bold; the screen text and row index are the
			// failure message.
			assertEquals(screen + i, i == currentRow, face != null && face.getStyle() == Typeface.BOLD);
		}
	}

	private String shared()
	{
		// Takes the activity that share started and checks its action is ACTION_SEND with the text
		// in EXTRA_TEXT.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String saved(String key)
	{
		// The preferences file where the modes are stored by name; mode 0 is MODE_PRIVATE.
		return activity.getSharedPreferences("com.renvovik.osaathibaaghiduaatifaslam.AudioActivity", 0).getString(key, null);
	}

	private int iconOf(int id)
	{
		// The resource id the shadow recorded when the drawable was made, which tells the
		// repeat-one icon from repeat-all.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapATrackPlaysItWithTitleAndTotalTime()
	{
		launch();
		tap(row(1));
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		// The total of 1:00 comes from the 60000 ms media.
		assertShows("Low Hum  [0:00 / 1:00]  (pause)", 1);
		assertEquals(AudioService.State.Playing, playlist().playerState);
		// After 5500 ms the time reads 0:05, because whole seconds are kept: 5500 / 1000 = 5.
		advance(5500);
		assertShows("Low Hum  [0:05 / 1:00]  (pause)", 1);
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesWhereItWas()
	{
		launch();
		tap(row(0));
		advance(10500);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, Host.audioService.getState());
		int position = Host.audioService.getCurrentPosition();
		// At least 10500 ms have passed while playing, so the position cannot be lower.
		assertTrue(position >= 10500);
		assertShows("Morning Chime  [0:10 / 1:00]  (play)", 0);
		View time = activity.findViewById(R.id.time_current);
		advance(500);
		// While paused the current time blinks: hidden after 500 ms, shown again after another
		// 500.
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(500);
		click(R.id.play);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		// Play resumes within 100 ms of the position held at pause.
		assertEquals(position, Host.audioService.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertShows("Morning Chime  [0:10 / 1:00]  (pause)", 0);
		advance(2000);
		// Once playing again the time stops blinking and stays visible through 2000 ms.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopInTheMenuStopsAndPlayStartsTheTrackAgain()
	{
		launch();
		tap(row(2));
		advance(3000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertFalse(Host.audioService.isTrackLoaded());
		// Stop unloads the track, so the duration reads -1, while the screen still shows the last
		// total of 1:00 with an empty title.
		assertEquals(-1, Host.audioService.getDuration());
		assertShows("  [0:00 / 1:00]  (play)", 2);
		click(R.id.play);
		// Play after stop reloads the current row, 2, from 0:00.
		assertShows("Evening Bell  [0:00 / 1:00]  (pause)", 2);
	}

	@Test
	public void previousAndNextWhilePlayingPlayTheNeighbours()
	{
		launch();
		tap(row(0));
		click(R.id.next);
		assertShows("Low Hum  [0:00 / 1:00]  (pause)", 1);
		click(R.id.next);
		// From row 1, next goes to 2 and prev returns to 1, still playing.
		click(R.id.prev);
		assertShows("Low Hum  [0:00 / 1:00]  (pause)", 1);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		click(R.id.pause);
		click(R.id.prev);
		// prev while paused plays the previous track; "(pause)" means it is playing.
		assertShows("Morning Chime  [0:00 / 1:00]  (pause)", 0);
	}

	@Test
	public void previousAndNextBeforeAnythingPlaysChooseTheTrackToPlay()
	{
		launch();
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// Next and prev before any playback only move the selection: nothing plays, the total
		// stays 0:00, and row 1 is marked.
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertShows("  [0:00 / 0:00]  (play)", 1);
		click(R.id.play);
		assertShows("Low Hum  [0:00 / 1:00]  (pause)", 1);
	}

	@Test
	public void draggingTheSeekBarMovesThePlayback()
	{
		launch();
		tap(row(1));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's max is the track duration in ms.
		assertEquals(60000, seekBar.getMax());
		// fromUser is true, as a drag reports; the pump then applies the seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Host.pump();
		assertEquals(30000, Host.audioService.getCurrentPosition());
		assertEquals(30000, seekBar.getProgress());
		assertShows("Low Hum  [0:30 / 1:00]  (pause)", 1);
	}

	@Test
	public void shuffleAndRepeatFromTheirButtonsAndTheMenu()
	{
		launch();
		Playlist playlist = Host.audioService.getPlaylist();
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		ImageView play = (ImageView) activity.findViewById(R.id.play);
		// The indicator shares the play button's colour filter only while its mode is on, and this
		// is the on/off check used throughout.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The mode is saved in preferences by enum name under PLAYLIST_MODE.
		assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, Host.audioService.getPlaylistMode());
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		// Each tap on the repeat indicator steps the mode: first ONE_TRACK, and the next tap
		// ALL_TRACKS, each with its own toast and icon.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		menu(R.id.repeat_mode_off);
		assertEquals("OFF", saved("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
	}

	@Test
	public void shareFromTheMenuAndFromATracksContextMenu()
	{
		launch();
		menu(R.id.share);
		// With nothing played yet, the shared text names the playlist title.
		assertEquals("Listening to Tones", shared());
		// An http uri makes the tapped track a stream, and the shared text then ends with that
		// uri.
		playlist().getItem(1).uri = "http://127.0.0.1:8080/low_hum.mp3";
		tap(row(1));
		assertTrue(Host.audioService.isStreaming());
		menu(R.id.share);
		assertEquals("Listening to Low Hum http://127.0.0.1:8080/low_hum.mp3", shared());
		ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
		// The row's context menu is built into a ContextMenuBuilder and searched for the item
		// titled Share.
		row(2).createContextMenu(contextMenu);
		MenuItem share = null;
		for (int i = 0; i < contextMenu.size(); i++)
		{
			if ("Share".equals(contextMenu.getItem(i).getTitle().toString()))
			{
				share = contextMenu.getItem(i);
			}
		}
		activity.onContextItemSelected(share);
		// Sharing row 2 from its context menu gives only its title, since that track is a file,
		// not a stream.
		assertEquals("Listening to Evening Bell", shared());
	}

	@Test
	public void aTrackThatEndsGoesOnToTheNext()
	{
		launch();
		tap(row(0));
		// 60000 ms runs row 0 to its end, and playback moves on to row 1 from 0:00.
		advance(60000);
		assertShows("Low Hum  [0:00 / 1:00]  (pause)", 1);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
	}

	@Test
	public void atTheEndRepeatOffStopsAfterTheLastOneRepeatsAndAllWraps()
	{
		launch();
		tap(row(2));
		advance(60000);
		// With repeat off, the end of the last row stops playback and leaves the index on 2.
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertEquals(2, playlist().getCurrentIndex());
		// One tap sets ONE_TRACK, so row 2 starts again when it ends.
		click(R.id.indicator_repeat);
		tap(row(2));
		advance(60000);
		assertShows("Evening Bell  [0:00 / 1:00]  (pause)", 2);
		// A second tap sets ALL_TRACKS, so the end of the last row wraps to row 0.
		click(R.id.indicator_repeat);
		advance(60000);
		assertShows("Morning Chime  [0:00 / 1:00]  (pause)", 0);
	}

	@Test
	public void aTrackThatCantBeOpenedShowsTheErrorAsTitle()
	{
		launch();
		// No media exists at this uri, so opening fails and the title becomes "Unable to play"
		// with total 0:00.
		playlist().getItem(0).uri = "missing.wav";
		tap(row(0));
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertShows("Unable to play Morning Chime  [0:00 / 0:00]  (play)", 0);
		String url = "http://127.0.0.1:8080/gone.mp3";
		// Makes the shadow player throw IOException when this url is set as data source, as a
		// failing stream would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
		playlist().getItem(1).uri = url;
		tap(row(1));
		assertShows("Unable to play Low Hum  [0:00 / 0:00]  (play)", 1);
	}

	@Test
	public void anErrorWhilePlayingStopsWithTheError()
	{
		// Media of 60000 ms with no preparation delay; at offset 2000 ms the player reports an
		// error (what 1, extra 0), which the 3000 ms advance passes.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		info.scheduleErrorAtOffset(2000, 1, 0);
		activity = Host.launch(source -> info).get();
		tap(row(1));
		advance(3000);
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		// The error stops playback; the title shows the error while the total keeps 1:00.
		assertShows("Unable to play Low Hum  [0:00 / 1:00]  (play)", 1);
	}

	@Test
	public void timeFormatsAsMinutesThenHours()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 61999 ms is 61 whole seconds with 999 ms dropped, so 1:01.
		assertEquals("1:01", TimeFormatter.format(61999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// Exactly one hour is where the h:mm:ss form begins.
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		// 36123000 ms is 36123 s: 10 h, 2 min, 3 s.
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}
}
