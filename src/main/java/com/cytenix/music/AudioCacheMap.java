/*
 * Maps track URIs to CacheItems in a ConcurrentHashMap that the main thread and worker services
 * use at once. Setters create missing items through obtain. Getters hand back a fresh empty item
 * for unknown keys without storing it. setStatus notifies statusListener, and replacing a file
 * name deletes the old file and reports through cacheMapListener. read and write use a
 * count-prefixed binary format in app-private storage.
 */
package com.cytenix.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by key, the track's URI. The files lie in the public Music directory; the map itself
 * is stored in an app-private file by AudioCacheSaver and AudioCacheUpdater and read by
 * AudioCacheLoader.
 */
public class AudioCacheMap
{
	interface CacheMapListener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared instance with no listener; anything written to it is seen by every user.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so that a listener set on one thread is seen on others; callers copy it to a local
	 * before the null check.
	 */
	volatile CacheMapListener cacheMapListener;
	volatile AudioCacheCallbacks.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(CacheMapListener cacheMapListener)
	{
		this.cacheMapListener = cacheMapListener;
	}

	CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The empty item is not stored, so hasItem stays false and changes made to the returned
		// item are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	/**
	 * The directory joined with the item's file name, or "" when the item has none.
	 */
	String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		if (fileName.length() == 0)
		{
			return "";
		}
		// For example, an item whose fileName is song.mp3 gives song.mp3 inside the public Music
		// directory.
		return new File(getDirectory(), fileName).getPath();
	}

	String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * The last path segment of the URI, with "-1", "-2"... before its extension while a file of
	 * that name exists in the directory.
	 */
	String generateFileName(String key)
	{
		// For example, "song.mp3" when song.mp3 and song-1.mp3 exist gives song-2.mp3; "-n" is
		// appended to the base, not added to the previous try.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name whole, so ".hidden" becomes ".hidden-1" with no
		// extension.
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String fileName = name;
		// Nothing is reserved, so two calls made before either file exists return the same name.
		for (int n = 1; new File(getDirectory(), fileName).exists(); n++)
		{
			fileName = base + "-" + n + extension;
		}
		return fileName;
	}

	/**
	 * An existing file of another name that the item had is deleted, and the result reported
	 * through cacheMapListener.
	 */
	void setFileName(final String key, String fileName)
	{
		CacheItem item = obtain(key);
		if (item.fileName.length() > 0 && !item.fileName.equals(fileName))
		{
			// Computed before item.fileName changes, because getPath reads the current name.
			final String oldPath = getPath(key);
			if (new File(oldPath).exists())
			{
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
				{
					@Override
					public final void onDeleteResult(boolean success)
					{
						// The listener is read when the delete finishes, on the main thread, not
						// when the delete is requested.
						CacheMapListener listener = cacheMapListener;
						if (listener != null)
						{
							listener.onDeleteResult(key, oldPath, success);
						}
					}
				}).execute(oldPath);
			}
		}
		// The new name is set at once; the old file's deletion completes later.
		item.fileName = fileName;
	}

	void setCached(String key, boolean cached)
	{
		obtain(key).cached = cached;
	}

	void setStatus(String key, CacheItem.Status status)
	{
		obtain(key).status = status;
		AudioCacheCallbacks.StatusListener listener = statusListener;
		if (listener != null)
		{
			// Called on whatever thread called setStatus, such as AudioCacheUpdater's worker
			// thread.
			listener.onStatusChanged(key, status);
		}
	}

	void setProgress(String key, int progress)
	{
		// Progress is held only in memory; write does not store it.
		obtain(key).progress = progress;
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			// Existing entries win. The other map's CacheItem objects are put in as they are, so
			// both maps share them.
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Reads the app-private file: the item count, then key, file name, cached flag and status of
	 * each item. A missing file throws FileNotFoundException.
	 */
	void read(Context context, String fileName) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(fileName))))
		{
			// A count of zero or less reads nothing. Items with keys already present are replaced,
			// and a file that ends early throws EOFException after some items were added.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				items.put(key, item);
			}
		}
	}

	void write(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			// Copied first so that the count and the entries written agree while other threads
			// change the map.
			Map<String, CacheItem> snapshot = new HashMap<>(items);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().fileName);
				out.writeBoolean(entry.getValue().cached);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}

	private CacheItem obtain(String key)
	{
		// computeIfAbsent is atomic on a ConcurrentHashMap, so concurrent setters for one key
		// share one item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
