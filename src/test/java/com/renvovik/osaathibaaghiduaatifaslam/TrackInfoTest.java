/*
 * Tests the Track info menu item, from the progress dialog shown while a track's details are read
 * to the lines of the info dialog. Cases cover asset tracks with and without tags, a remote file,
 * a live stream whose server answers or not, and a recreated activity. Tags come from
 * Robolectric's metadata retriever shadow keyed by data source, and stream status from a local
 * StreamServer. Each test launches through Host, calls trackInfo, which uses pick and waits until
 * the progress dialog is replaced, and reads the result with shown; an After step stops any server
 * a test started.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "managed.dialogs")
public class TrackInfoTest
{
	/**
	 * The platform's own managed dialogs, as on a device: removeDialog dismisses, and a dialog showing comes back after
	 * recreation. The extra instrumented package gives this class its own sandbox, so the shadow holds from its start.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		/**
		 * The activity this shadow is attached to; the reflector calls run its real methods.
		 */
		@RealObject
		private Activity real;

		@ForType(Activity.class)
		interface Real
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);

			@Direct
			void dismissDialog(int id);
		}

		@Implementation
		protected void showDialog(int id)
		{
			// The one-argument form goes through the two-argument override, so both end in the
			// real method.
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Real.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id)
		{
			reflector(Real.class, real).removeDialog(id);
		}

		@Implementation
		protected void dismissDialog(int id)
		{
			reflector(Real.class, real).dismissDialog(id);
		}
	}

	/**
	 * Set only by tests that use a stream server, so stopServer skips it when null.
	 */
	private StreamServer server;
	private ActivityController<Audio279009> controller;
	private Audio279009 activity;

	@Before
	public void launch()
	{
		controller = Host.launch();
		activity = controller.get();
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** Long-presses a row of the list and picks the item of its context menu with that title. */
	static void pick(Audio279009 activity, int row, String title)
	{
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		// Scans every menu row and clicks each whose title equals the given one; the loop does not
		// stop at the first match.
		for (int i = 0; i < list.getCount(); i++)
		{
			if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString()))
			{
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	/** Picks Track info: the progress dialog shows until the info is read; returns the info dialog's visible lines. */
	private String trackInfo(int row) throws InterruptedException
	{
		pick(activity, row, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Sleeps 10 ms and pumps Host each round, at most 500 rounds (about five seconds), until
		// another dialog replaces the progress one.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++)
		{
			Thread.sleep(10);
			Host.pump();
		}
		// If the wait ran out, the progress dialog is still showing and this fails.
		assertFalse(progress.isShowing());
		return shown();
	}

	private String shown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title is read from the appcompat alert title view and must be Track info.
		assertEquals("Track info", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// The lines are the children of the scroll view's single child; only visible TextViews
		// count, each followed by a bar, giving e.g. Low Hum|Description|A soft 220 Hz tone|.
		ViewGroup lines = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollview)).getChildAt(0);
		String text = "";
		for (int i = 0; i < lines.getChildCount(); i++)
		{
			View line = lines.getChildAt(i);
			if (line instanceof TextView && line.getVisibility() == View.VISIBLE)
			{
				text += ((TextView) line).getText() + "|";
			}
		}
		return text;
	}

	private void tagFirstTrack() throws Exception
	{
		// The shadow keys metadata by data source; the transform turns an asset descriptor into a
		// string of its offset, so a later descriptor for the same asset maps to the same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor fd = activity.getAssets().openFd("Audio279009/playlist_764059_679314_279009/morning_chime.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Daybreak");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		fd.close();
	}

	private Playlist playlist()
	{
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/** Makes the second track a live stream from the stream server. */
	private void streamAsSecondTrack()
	{
		// Uses the server's port, so the server must already be started.
		playlist().items.set(1, new AudioItem("http://127.0.0.1:" + server.getPort() + "/stream", "Radio", "Live", TrackType.LIVE_STREAM));
	}

	@Test
	public void anAssetTrackWithTags() throws Exception
	{
		tagFirstTrack();
		// The tagged title replaces the list title Morning Chime, and only Artist, Year and
		// Description lines follow.
		assertEquals("Daybreak|Artist|The Bells|Year|2021|Description|A bright 880 Hz tone|", trackInfo(0));
	}

	@Test
	public void anAssetTrackWithoutTagsShowsTheListTitle() throws Exception
	{
		// Without tags the list title heads the info and only the description line follows.
		assertEquals("Low Hum|Description|A soft 220 Hz tone|", trackInfo(1));
	}

	@Test
	public void aRemoteTrackShowsItsTags() throws Exception
	{
		String url = "http://127.0.0.1:9/vespers.wav";
		playlist().items.set(2, new AudioItem(url, "Evening", "Remote", TrackType.AUDIO_FILE));
		// Metadata is keyed by the URL string, so the shadow answers for it; only an Album line is
		// added.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
		assertEquals("Evening|Album|Hours|Description|Remote|", trackInfo(2));
	}

	@Test
	public void aStatusPageThatIsNoneOrMissingGivesTheEmptyInfo() throws Exception
	{
		// A bare HTTP server on a free port answers /7.html with a body holding no comma-separated
		// status.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/7.html", exchange ->
		{
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html><body>Busy</body></html>".getBytes());
			exchange.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";
		// get blocks until the task finishes; assertSame checks identity with the shared empty
		// result.
		assertSame(StreamInfo.empty(), new StreamInfoTask(info -> {}).execute(url).get());
		// With the context removed the server answers 404 for /7.html, which must also give the
		// empty result.
		http.removeContext("/7.html");
		assertSame(StreamInfo.empty(), new StreamInfoTask(info -> {}).execute(url).get());
		http.stop(0);
	}

	@Test
	public void aLiveStreamShowsTheServerStatusAndTheSong() throws Exception
	{
		server = new StreamServer();
		server.setSongTitle("Night, Day, and Dusk");
		server.setMaxListeners(32);
		server.setBitrate(96);
		server.start();
		streamAsSecondTrack();
		// This open connection counts as one listener, so the status reads 1 current, 1 unique,
		// peak 1; the try keeps it open until trackInfo returns.
		try (InputStream listener = new URL("http://127.0.0.1:" + server.getPort() + "/stream").openStream())
		{
			// The first line joins the list title and the song title with a blank line; max
			// listeners and bitrate come from the server's settings.
			assertEquals("Radio\n\nNight, Day, and Dusk|Stream|The server is online\nListeners: 1 (1 unique)\n"
					+ "Peak listeners: 1\nMax listeners: 32\nBitrate: 96 kbps|Description|Live|", trackInfo(1));
		}
	}

	@Test
	public void aStreamServerThatDoesNotAnswerGivesNoStatus() throws Exception
	{
		server = new StreamServer();
		server.start();
		streamAsSecondTrack();
		// The server stops before the pick, so no status can be read and no Stream line appears.
		server.stop();
		assertEquals("Radio|Description|Live|", trackInfo(1));
	}

	@Test
	public void theDialogReopensWithTheSameTextAfterRecreation() throws Exception
	{
		tagFirstTrack();
		String text = trackInfo(0);
		Dialog before = ShadowDialog.getLatestDialog();
		// Recreation rebuilds the activity; the managed dialog must return as a new Dialog with
		// the same visible lines.
		controller.recreate();
		Host.pump();
		// The controller now holds the new activity, which later lookups need.
		activity = controller.get();
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals(text, shown());
	}
}
