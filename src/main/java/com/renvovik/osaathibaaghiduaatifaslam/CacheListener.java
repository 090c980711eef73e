package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener
{
	void onStatusChanged(String audioFileUrl, CacheItem.Status status);
}
