/*
 * Handles only the SET_DOWNLOADED action, one request at a time on a worker thread, inside a
 * foreground notification. It prefers the registered map; otherwise it reads the file into a map
 * that is never registered, so those changes live only in the file. The item's file name, cached
 * flag and status are set in that order, and then the whole map is written back.
 */
package com.cytenix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * marks KEY as cached and DOWNLOADED under PATH's file name in the map of AUDIO_CACHE_FILENAME,
 * then saves that file. Started in the foreground; answers SAVED with the request's extras, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null
				|| !"com.cytenix.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		String cacheFileName = intent.getStringExtra("com.cytenix.music.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cytenix.music.extra.KEY");
		String path = intent.getStringExtra("com.cytenix.music.extra.PATH");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// The registered map, else the one in its file, else a new one.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(null);
				try
				{
					// Only a missing file is tolerated here; any other IOException ends in ERROR.
					cacheMap.read(this, cacheFileName);
				} catch (FileNotFoundException e)
				{
					// A new cache file.
				}
			}
			// Only the last part of PATH is stored; getPath later joins it to the Music directory.
			// An item that had another name gets its old file deleted.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(this, cacheFileName);
			broadcast.setAction("com.cytenix.music.AudioCacheUpdater.broadcast.SAVED");
			// putExtras copies every extra of the request, so receivers get KEY, PATH and
			// AUDIO_CACHE_FILENAME back.
			broadcast.putExtras(intent);
		} catch (IOException e)
		{
			broadcast.setAction("com.cytenix.music.AudioCacheUpdater.broadcast.ERROR");
			// The error broadcast carries only KEY, not the request's other extras.
			broadcast.putExtra("com.cytenix.music.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
