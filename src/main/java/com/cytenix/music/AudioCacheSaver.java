/*
 * Saves one registered cache map on a worker thread while holding a foreground notification. It
 * broadcasts SAVED or ERROR with the file name, then drops the notification. The notification
 * builder is shared with AudioCacheUpdater.
 */
package com.cytenix.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered as FILENAME to the app-private file of that name. Started in the
 * foreground; answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's foreground helpers show, on AudioCacheService's channel.
	 */
	static Notification foregroundNotification(Context context)
	{
		// Builds against the "audio_cache" channel id, which must already exist on Android 8 and
		// later for the notification to show.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		// Foreground for the length of the write; the notification id is the same one
		// AudioCacheUpdater uses.
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
		// A null or unregistered name leaves the map null, so result stays "ERROR" and nothing is
		// written.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.write(this, fileName);
				result = "SAVED";
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.cytenix.music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cytenix.music.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Removes the notification after each request, whether the save succeeded or not.
		stopForeground(true);
	}
}
