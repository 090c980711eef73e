/*
 * Fetches a remote file into a local path on the IntentService worker thread, one queued request
 * at a time. Each stage is reported by a broadcast that echoes the url, the path and the autoplay
 * flag. Because onStartCommand runs on the main thread as intents arrive, a CANCEL can set a flag
 * that the copy loop checks between reads. downloadingUri tells onStartCommand which request is
 * running.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED
 * or ERROR. The CANCEL action for the url being downloaded stops that download and removes its partial file.
 */
public class FileDownloader extends IntentService
{
	/** The url being downloaded now, null between downloads. */
	private volatile String downloadingUri;
	/**
	 * This is reset at the start of each download, so a cancel aimed at an earlier url cannot
	 * abort a later one.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here rather than in the queue, so that it reaches the download that runs now.
		String uri = downloadingUri;
		// A cancel for a url that is only queued, or for none, is ignored. That later request
		// still runs.
		if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.action.CANCEL".equals(intent.getAction())
				&& uri != null
				&& uri.equals(intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI")))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", false);
		File file = new File(toPath);
		// Without OVERWRITE an existing file is kept, and counts as downloaded.
		if (!intent.getBooleanExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.OVERWRITE", false) && file.exists())
		{
			// An existing file goes straight to DOWNLOADED, with no network access and no
			// DOWNLOADING broadcast first.
			broadcast("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}
		// The flag is reset before the url is published, so a cancel accepted for this url is not
		// wiped out.
		cancelled = false;
		downloadingUri = fromUri;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ACCEPT_HEADER"));
			// Any status other than 200 is an error, including other success codes such as 206.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
					"com.renvovik.osaathibaaghiduaatifaslam.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so "text/html; charset=utf-8"
			// is checked as "text/html". The caller must supply the list whenever the server sends
			// a content type.
			if (contentType != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			broadcast("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, autoplay, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read, so a cancel takes effect after at most one
				// more 8192-byte chunk, or once a blocked read returns.
				while (!cancelled && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			catch (IOException e)
			{
				// The partial file is removed, then the outer catch broadcasts ERROR.
				file.delete();
				throw e;
			}
			finally
			{
				out.close();
				in.close();
			}
			if (cancelled)
			{
				file.delete();
				broadcast("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay, null);
			}
			else
				broadcast("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
		}
		catch (IOException e)
		{
			broadcast("com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay, e.toString());
		}
		finally
		{
			// This is cleared on every outcome, so a cancel arriving between downloads matches
			// nothing.
			downloadingUri = null;
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String errorMessage)
	{
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", autoplay);
		// The extra is put even when null, as it is for every action except ERROR.
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}
}

