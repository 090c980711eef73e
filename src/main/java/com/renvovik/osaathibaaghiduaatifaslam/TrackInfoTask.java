package com.renvovik.osaathibaaghiduaatifaslam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that read what the track info dialog shows.
 *
 * @param <Params>
 *            What the task reads from: an asset's file descriptor or a URL.
 * @param <Result>
 *            What the task hands back when done.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Receives the tags read from a track; any of them may be null.
	 */
	public interface Listener
	{
		void onTrackInfoReady(String title, String artist, String album, String year);
	}

	/**
	 * Reads the title, artist, album and year tags of the retriever's data source, null for each
	 * one missing.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}
}
