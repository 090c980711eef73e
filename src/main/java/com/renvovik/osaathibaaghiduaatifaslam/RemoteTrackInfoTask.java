package com.renvovik.osaathibaaghiduaatifaslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL; the listener gets them, or nulls when it can't be read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]>
{
	private final Listener listener;

	public RemoteTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls)
	{
		String[] tags = new String[4];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			tags = readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return tags;
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
	}
}
