package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * The audio cache: maps audio file urls to their cache items. AudioCacheService implements it by delegating to an
 * AudioCacheMap.
 */
public interface AudioCache
{
	CacheItem getItem(String audioFileUrl);

	String getAudioCacheDir();

	void setListener(CacheListener listener);

	void setItemProgress(String audioFileUrl, int downloadedSize);

	void setItemStatusWithProgress(String audioFileUrl, int downloadedSize, CacheItem.Status status);

	void setItemStatus(String audioFileUrl, CacheItem.Status status);

	void setItemFilePath(String audioFileUrl, String filePath);

	void setItemDownloaded(String audioFileUrl, boolean downloaded);

	void setPlaybackPosition(String audioFileUrl, int milliseconds);

	boolean containsItem(String audioFileUrl);

	/** Whether the item's file has been downloaded. */
	boolean isCached(String audioFileUrl);

	CacheItem.Status getItemStatus(String audioFileUrl);

	String getItemFilePath(String audioFileUrl);

	String getItemName(String audioFileUrl);

	String createFilePath(String audioFileUrl);
}
