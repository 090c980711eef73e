package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * A stream server's status, as its status page gives it. empty() stands for no status.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	StreamInfo(String songTitle)
	{
		this.songTitle = songTitle;
	}

	public static StreamInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
