/*
 * Runs AudioCacheService under Robolectric against a local StreamServer that serves 100000 seeded
 * random bytes. The tests cover downloads, error answers, cancelling, deleting, saving and loading
 * the cache, and parcelling an AudioCacheMap. Each test starts the service with an intent that
 * carries an action name and a FROM_URI extra. Host.pump then runs the queued FileDownloader on
 * the test thread and delivers what it posts, so results can be read straight away. Results are
 * checked in two places: the service's own item state, and the broadcasts the shadow application
 * has recorded. setUp starts a new server and tearDown stops it, so no test sees another's files
 * or port.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, broadcast and extra name used below; each name is this prefix plus a
	 * suffix, so the strings must match the service's constants exactly.
	 */
	private static final String P = "com.renvovik.osaathibaaghiduaatifaslam.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final StreamServer server = new StreamServer();
	private final byte[] track = new byte[100000];
	private String url;

	@Before
	public void setUp() throws IOException
	{
		// Seed 7 makes the served bytes the same on every run, and assertArrayEquals later
		// compares the cached file against this array.
		new Random(7).nextBytes(track);
		server.addFile("music/track.mp3", track, "audio/mpeg");
		server.start();
		// Built after start(), since address() reads the port of the running server.
		url = address("/music/track.mp3");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private String address(String path)
	{
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private Intent intent(String action, String uri)
	{
		// AUTOPLAY is always true, so tests can check that the flag comes back in the DOWNLOADED
		// and ALREADY_IN_CACHE broadcasts.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true);
	}

	private AudioCacheService start(Intent intent)
	{
		// Runs create then startCommand with flags 0 and startId 1, as the system would. The
		// service is returned so its cache can be queried directly, and any FileDownloader it
		// starts stays in the shadow app's started-service queue.
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
	}

	private AudioCacheService download(String uri)
	{
		AudioCacheService service = start(intent("DOWNLOAD", uri));
		// Host.run calls onHandleIntent of an IntentService synchronously, so the download has
		// ended, one way or another, when this returns.
		Host.pump();
		return service;
	}

	private List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<>();
		// The recorded broadcasts keep send order, so the list returned is in the order the
		// service sent them.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ((P + action).equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls at most 500 times, 10 ms apart (about 5 s), idling the main looper between checks
		// so broadcasts posted from background threads get delivered; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadPutsTheServersBytesInTheCache() throws IOException
	{
		AudioCacheService service = download(url);
		String path = service.getItemFilePath(url);
		assertTrue(path.startsWith(service.getAudioCacheDir()));
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.getItem(url).downloaded);
		List<String> statuses = new ArrayList<>();
		for (Intent change : sent("AudioCache.broadcast.STATUS_CHANGE"))
			statuses.add(change.getStringExtra(P + "extra.STATUS"));
		// Exactly three status changes, in this order; a missing or repeated step changes the
		// string.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
		assertTrue(sent("AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void secondDownloadAnswersAlreadyInCache()
	{
		AudioCacheService service = download(url);
		// A second start on the same instance with startId 2; a null next started service shows no
		// downloader was queued for a file already cached.
		service.onStartCommand(intent("DOWNLOAD", url), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
		Intent answer = sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
		assertEquals(service.getItemFilePath(url), answer.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(answer.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// After the already-in-cache answer the item reads READY, not DOWNLOADED.
		assertEquals(CacheItem.Status.READY, service.getItemStatus(url));
	}

	private void assertDownloadError(String uri, String message)
	{
		// A failed download must leave status ERROR, no cached entry and no file at the item's
		// path. The last ERROR broadcast is used because earlier calls in the same test also sent
		// errors.
		AudioCacheService service = download(uri);
		assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getItemFilePath(uri)).exists());
		List<Intent> errors = sent("AudioCache.broadcast.ERROR");
		Intent error = errors.get(errors.size() - 1);
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(message));
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void htmlAnswerAndMissingFileEndInError()
	{
		// Served with an HTML content type; the error message is expected to name that type, so a
		// page under a .mp3 name is not cached as audio.
		server.addFile("page.mp3", "<html><body>Sign in</body></html>".getBytes(), "text/html; charset=utf-8");
		assertDownloadError(address("/page.mp3"), "text/html");
		// This path was never added, so the server answers 404 and the message must contain it.
		assertDownloadError(address("/gone.mp3"), "404");
	}

	@Test
	public void urlNothingAnswersEndsInError() throws IOException
	{
		// Binding port 0 takes a free port; closing it leaves that port with nothing listening, so
		// the connect is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertDownloadError("http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3", "ConnectException");
	}

	@Test
	public void cancelStopsTheRunningDownload() throws InterruptedException
	{
		String stream = address("/stream");
		AudioCacheService service = start(intent("DOWNLOAD", stream));
		// The downloader's intent is taken from the queue and run on its own thread, instead of
		// through pump, so that the cancel can arrive while onHandleIntent is still running.
		final Intent job = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
		Thread thread = new Thread(() -> downloader.onHandleIntent(job));
		thread.start();
		File file = new File(service.getItemFilePath(stream));
		// Waits until bytes are on disk and the status is DOWNLOADING, so the cancel hits a
		// transfer in progress rather than a queued one.
		waitFor(() -> file.length() > 0 && service.getItemStatus(stream) == CacheItem.Status.DOWNLOADING);
		service.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", stream));
		// The CANCEL intent queued by startService goes to the same running downloader instance
		// through onStartCommand, as a start to a live service would.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Bounded wait of 5 s; a thread still alive after it means the cancel did not end
		// onHandleIntent.
		thread.join(5000);
		assertFalse(thread.isAlive());
		// onDestroy and then a looper idle deliver the downloader's final broadcasts to the cache
		// service before its status is read.
		downloader.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(stream));
		// The partial file from the cancelled transfer must be gone.
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesTheFile() throws InterruptedException
	{
		AudioCacheService service = download(url);
		File file = new File(service.getItemFilePath(url));
		// DELETE finishes off the main thread, so the test waits for the DELETED broadcast before
		// checking the file.
		service.onStartCommand(intent("DELETE", url), 0, 2);
		waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// Deleting the file sends the item back to READY.
		assertEquals(CacheItem.Status.READY, service.getItemStatus(url));
	}

	@Test
	public void deleteFinishingAfterTheServiceIsDestroyedStillRemovesTheFile() throws InterruptedException
	{
		AudioCacheService service = download(url);
		File file = new File(service.getItemFilePath(url));
		assertTrue(service.deleteAudio(url));
		// Destroying the service right after the delete starts checks that the delete still
		// completes and broadcasts.
		service.onDestroy();
		waitFor(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
	}

	@Test
	public void saveThenLoadInANewServiceRestoresTheItems()
	{
		AudioCacheService first = download(url);
		first.setPlaybackPosition(url, 4321);
		// Neither SAVE_CACHE nor the later LOAD_CACHE carries a FILENAME extra, so both use the
		// service's default file.
		first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		Host.pump();
		assertEquals(1, sent("AudioCache.broadcast.SAVED").size());
		AudioCacheService second = start(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		// Nothing is loaded yet at this point; the load happens in the work that the following
		// pump runs.
		assertFalse(second.containsItem(url));
		Host.pump();
		assertEquals(1, sent("AudioCache.broadcast.LOADED").size());
		assertTrue(second.isCached(url));
		assertEquals(first.getItemFilePath(url), second.getItemFilePath(url));
		assertEquals("track.mp3", second.getItemName(url));
		assertEquals(CacheItem.Status.DOWNLOADED, second.getItemStatus(url));
		// The playback position set before saving, 4321, survives the round trip.
		assertEquals(4321, second.getItem(url).playbackPosition);
	}

	@Test
	public void loadWithoutASavedFileEndsInError()
	{
		AudioCacheService service = start(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
		Host.pump();
		assertEquals(1, sent("AudioCache.broadcast.ERROR").size());
		assertEquals("", service.cacheFileName);
	}

	@Test
	public void cacheMapCrossesAParcel()
	{
		AudioCacheMap map = new AudioCacheMap();
		map.setItemFilePath(url, map.createFilePath(url));
		// Progress 512 given with DOWNLOADING is read back as downloadedSize on the copy.
		map.setItemStatusWithProgress(url, 512, CacheItem.Status.DOWNLOADING);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel to 0, since CREATOR reads from the current data position, which is at
		// the end after writing.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(map.getItemFilePath(url), copy.getItemFilePath(url));
		assertEquals(CacheItem.Status.DOWNLOADING, copy.getItemStatus(url));
		assertEquals(512, copy.getItem(url).downloadedSize);
	}
}
