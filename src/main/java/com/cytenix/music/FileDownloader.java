/*
 * Downloads one URL at a time on the IntentService worker thread. It reports DOWNLOADING, one
 * PROGRESS per buffer, then DOWNLOADED or ERROR, all as local broadcasts. An optional Accept
 * header is sent, and responses whose MIME type is listed as unacceptable are rejected. Any
 * IOException deletes the partial file.
 */
package com.cytenix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time. Every broadcast carries
 * the request's extras, so the receiver gets back what it put in (AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.cytenix.music.FileDownloader.broadcast.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String fromUri = intent.getStringExtra("com.cytenix.music.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.cytenix.music.extra.TO_PATH"));
		String acceptHeader = intent.getStringExtra("com.cytenix.music.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
				"com.cytenix.music.extra.UNACCEPTABLE_MIME_TYPES");
		// Sent before connecting, so receivers see DOWNLOADING even for requests that fail at
		// once.
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 becomes an IOException, and so an ERROR broadcast.
			if (code < 200 || code > 299)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableTypes != null)
			{
				// Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable content type " + mimeType);
				}
			}
			// -1 when the server sends no length; it is passed on as is in TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long copiedBytes = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(file))
			{
				// read returns -1 at the end of the stream; each pass copies up to 8192 bytes.
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					copiedBytes += n;
					// One PROGRESS broadcast for each buffer read, with the running total; a
					// 20000-byte file, for example, may give three.
					Intent progress = new Intent(BROADCAST + "PROGRESS");
					progress.putExtra("com.cytenix.music.extra.PROGRESS_BYTES", copiedBytes);
					progress.putExtra("com.cytenix.music.extra.TOTAL_BYTES", totalBytes);
					send(intent, progress);
				}
			}
			broadcast(intent, "DOWNLOADED");
		} catch (IOException e)
		{
			// Also runs when the file was never created; delete then simply returns false.
			file.delete();
			Intent error = new Intent(BROADCAST + "ERROR");
			error.putExtra("com.cytenix.music.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage());
			send(intent, error);
		} finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void broadcast(Intent request, String name)
	{
		send(request, new Intent(BROADCAST + name));
	}

	/**
	 * The request's extras go first, the broadcast's own extras win.
	 */
	private void send(Intent request, Intent broadcast)
	{
		Intent intent = new Intent(broadcast.getAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are put first, so a broadcast extra with the same key replaces the
		// request's value.
		intent.putExtras(request);
		intent.putExtras(broadcast);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
