/*
 * Reports whether the active network is connected, using a context stored in a static field. init
 * must be called before isConnected, because the context is null until then.
 */
package com.cytenix.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands it the
 * application context once, in onCreate.
 */
final class ConnectivityChecker
{
	private static Context context;

	static void init(Context applicationContext)
	{
		context = applicationContext;
	}

	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network counts as not connected.
		return network != null && network.isConnected();
	}
}
