/*
 * Saves an AudioCacheMap, received as a parcelable extra, into a private app file on the
 * IntentService worker thread using AudioCacheMap.write. It reports the result by a broadcast that
 * carries the file name. As in the loader, onStartCommand catches a CANCEL on arrival, while
 * queued intents run one by one.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED, or ERROR; after its CANCEL action, a save
 * not yet written is dropped with CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * This is set on the main thread and read on the worker. It is never cleared, so every save
	 * this instance handles after a cancel is dropped.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", fileName);
		// The flag is checked before the file is opened, so a cancelled save leaves the previous
		// file untouched; a cancel that arrives during the write does not stop it.
		if (cancelled)
		{
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.CANCELLED");
			sendBroadcast(broadcastIntent);
			return;
		}
		AudioCacheMap cache = intent.getParcelableExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUDIO_CACHE");
		try
		{
			// MODE_PRIVATE replaces the file's previous contents rather than appending.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try
			{
				cache.write(out);
			}
			finally
			{
				out.close();
			}
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.SAVED");
		}
		catch (IOException e)
		{
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", e.toString());
		}
		sendBroadcast(broadcastIntent);
	}
}
