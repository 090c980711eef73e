/*
 * Reads a track's tags from an asset file descriptor in doInBackground through readTags, then
 * onPostExecute passes the four tag slots to the listener.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the assets; the listener gets them, or nulls when the file can't be
 * read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
	private final Listener listener;

	public AssetTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds)
	{
		AssetFileDescriptor fd = fds[0];
		// If setDataSource or readTags throws, this all-null array is what gets returned, so
		// onPostExecute can still read indexes 0 to 3.
		String[] tags = new String[4];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
				// The retriever is released and the descriptor closed on every path, including a
				// failed read.
				retriever.release();
				fd.close();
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
