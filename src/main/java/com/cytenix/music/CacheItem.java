/*
 * Cache state of one track, whose defaults (READY, 0, "", false) are what unknown keys return.
 */
package com.cytenix.music;

/**
 * Cache state of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	Status status = Status.READY;
	int progress;
	String fileName = "";
	boolean cached;

	static CacheItem empty()
	{
		// A new instance on each call, so callers never share or change a common empty item.
		return new CacheItem();
	}
}
