/*
 * Loads the saved audio cache. As an IntentService, it queues start intents and handles them one
 * at a time on a worker thread, while onStartCommand sees a CANCEL as soon as it arrives. The file
 * is decoded by AudioCacheMap.read, and the outcome goes out as a broadcast that echoes the file
 * name, so receivers can match it to their request.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map from the app file FILENAME and broadcasts LOADED with it in AUDIO_CACHE, or ERROR (also when there is no
 * such file); after its CANCEL action, a load under way or queued ends with CANCELLED.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * This is volatile because onStartCommand sets it on the main thread and the worker reads it.
	 * It is never reset, so every later load by this service instance ends CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents still enter the queue through super.onStartCommand; they were already
		// acted on, so they are skipped here.
		if ("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME");
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FILENAME", fileName);
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			AudioCacheMap cache;
			try
			{
				cache = AudioCacheMap.read(in);
			}
			finally
			{
				in.close();
			}
			// The file is read in full before the flag is checked, so a cancel only withholds the
			// result.
			if (cancelled)
			{
				broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.CANCELLED");
			}
			else
			{
				broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.LOADED");
				broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUDIO_CACHE", cache);
			}
		}
		catch (IOException e)
		{
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.AudioCacheLoader.broadcast.ERROR");
			broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", e.toString());
		}
		sendBroadcast(broadcastIntent);
	}
}
