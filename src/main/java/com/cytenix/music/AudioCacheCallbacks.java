/*
 * Declares what clients call on the cache service, keyed by the track's URI, and a listener that
 * AudioCacheMap.setStatus notifies on each status change.
 */
package com.cytenix.music;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService; items are keyed by the track's URI.
 */
public interface AudioCacheCallbacks
{
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	boolean download(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadSimple(String fileName);

	boolean deleteCached(String fileName);

	CacheItem getCacheItem(String item);

	boolean hasItem(String item);

	boolean isCached(String item);

	String getCachePath(String item);

	void setItemFlag(String item, boolean isCached);

	void updateProgress(String item, int progress);

	void setItemStatus(String item, CacheItem.Status status);
}
