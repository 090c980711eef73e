package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * The kind of a track; R.array.Audio279009_track_types holds these names.
 */
public enum TrackType
{
	AUDIO_FILE,
	LIVE_STREAM;

	public boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}
}
