/*
 * Handles one request at a time on the IntentService worker thread. It reads a fresh map from the
 * file, registers it only if the read succeeds and reports the outcome as a local broadcast.
 */
package com.cytenix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in the app-private file FILENAME and registers it with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME
 * and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.read(this, fileName);
			// Registered only after a complete read, so a failed read never replaces a map already
			// registered under this name.
			AudioCacheService.putCacheMap(fileName, cacheMap);
			result = "LOADED";
		} catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cytenix.music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cytenix.music.extra.FILENAME", fileName);
		// Echoed back with a default of false; this service does not act on it.
		broadcast.putExtra("com.cytenix.music.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cytenix.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
