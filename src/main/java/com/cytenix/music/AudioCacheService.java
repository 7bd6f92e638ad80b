/*
 * Keeps one live audio cache map (item key to cached file and status) and runs the slow work in
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read maps, and AudioCacheUpdater records finished downloads into a cache file that is not the
 * current one. Those services report back by local broadcast to the four inner receivers, which
 * update the map, relay AudioCache broadcasts to the app and keep a foreground notification up
 * while counted downloads run. Maps reach the saver by name through a static concurrent registry.
 * currentFileName, the in-flight save and load names, the pending-download set with its counter,
 * and the activity and save timestamps are the state every path reads and changes.
 */
package com.cytenix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks
{
	/**
	 * Registry of maps by cache file name, read by getCacheMap. It stays null until the first
	 * putCacheMap, so readers must allow for null.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file whose map is in cacheMap. It stays empty until setCurrentFile runs.
	 * Receivers compare it with a broadcast's AUDIO_CACHE_FILENAME to tell whether a result
	 * belongs to this cache.
	 */
	String currentFileName = "";
	/**
	 * Name of the save now in flight. startSave will not start a second save for the same name,
	 * and the saver receiver acts only on results with this name.
	 */
	private String savingFileName;
	/**
	 * Time of the last SAVED result. isSaveNeeded compares it with lastActivityTime.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Name of the load now in flight. loadCache skips a repeat request for it, and the loader
	 * receiver clears it when that load ends.
	 */
	private String loadingFileName;
	/**
	 * When not empty, the saver receiver loads this name once the current save ends, whatever the
	 * outcome.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Downloads that download() started and that have not yet ended. When it reaches zero, the
	 * service saves if needed and leaves the foreground. It is clamped at zero, so extra end
	 * events cannot drive it negative.
	 */
	private int activeDownloads;
	/**
	 * Item keys that were requested or seen downloading and have not finished. It is set back to
	 * null when emptied, so isPending checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
	 * with a message on failure.
	 */
	private AudioCacheMap.CacheMapListener cacheListener = new AudioCacheMap.CacheMapListener()
	{
		@Override
		public final void onDeleteResult(String fileName, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fileName, path);
			} else
			{
				broadcastErrorMessage(fileName, getString(
						R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The live map. setCurrentFile and mergeCache replace it, and onDestroy sets it to null, which
	 * is why the delegating methods check it first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
	/**
	 * Optional extra listener. When non-null, it gets each status change after the broadcast has
	 * gone out.
	 */
	private AudioCacheCallbacks.StatusListener statusListener;

	/**
	 * Set on each map this service adopts. Every status change counts as activity, so isSaveNeeded
	 * turns true. The change is also relayed as a STATUS_CHANGE broadcast carrying the enum name
	 * and the item key.
	 */
	private AudioCacheCallbacks.StatusListener cacheStatusListener
			= new AudioCacheCallbacks.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fileName, final CacheItem.Status status)
		{
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cytenix.music.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cytenix.music.extra.STATUS", status.name());
			intent.putExtra("com.cytenix.music.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 * A null or empty name does nothing. A null map removes the entry: putCacheMap("a", null)
	 * drops "a" and leaves other entries alone.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (audioCaches == null)
			{
				audioCaches = new ConcurrentHashMap<>();
			}
			if (cacheMap != null)
			{
				audioCaches.put(fileName, cacheMap);
				return;
			}
			audioCaches.remove(fileName);
		}
	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the name. An empty name
	 * returns false without touching preferences.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		if (fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				return prefs.getBoolean("notfound_"
						+ fileName, false);
			}
		}
		return false;
	}

	private void saveIfModified()
	{
		if (isSaveNeeded())
		{
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * The map goes into the static registry first, because the saver is given only the file name
	 * and must find the map by it. If a save for a different name is running, savingFileName moves
	 * to the new name, and the older save's result is then ignored by the saver receiver.
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0 && cacheMap != null)
		{
			if (!fileName.equals(savingFileName))
			{
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCacheMap(fileName, cacheMap);
				saveIntent.putExtra("com.cytenix.music.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String fileName)
	{
		// Returns null for a null or empty name, before any registry exists, or when nothing is
		// registered under the name.
		if (fileName != null && fileName.length() > 0 && audioCaches != null)
		{
			return audioCaches.get(fileName);
		}
		return null;
	}

	/**
	 * Writes the flag with apply(), which stores asynchronously, so isNotFound may see the old
	 * value for a brief moment.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_"
							+ fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Example: lastSaveTime 1000 and a status change at 1500 give true. A SAVED result at 2000
	 * sets lastSaveTime to 2000, so it stays false until the next activity.
	 */
	private boolean isSaveNeeded()
	{
		return (lastActivityTime > lastSaveTime);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no text is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Adopts a map loaded with MERGE_AND_DELETE: the current entries are folded into it, it
	 * becomes cacheMap under currentFileName, and the source file is deleted, flagged not found
	 * and removed from the registry. Returns false, and so no LOADED broadcast goes out, when the
	 * name is empty, equals the current name or has no registered map.
	 */
	private boolean mergeCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0
				&& !fileName.equals(currentFileName))
		{
			AudioCacheMap newCacheMap = getCacheMap(fileName);
			if (newCacheMap != null)
			{
				// Listeners are rebound so the adopted map's events reach this service.
				newCacheMap.cacheMapListener = cacheListener;
				newCacheMap.statusListener = cacheStatusListener;
				// The identity check keeps a map from being merged into itself.
				if (newCacheMap != cacheMap && cacheMap != null)
				{
					newCacheMap.merge(cacheMap);
				}
				cacheMap = newCacheMap;
				// Registered under the current name, not the source name, so later saves write the
				// merged data to the current cache file.
				AudioCacheService.putCacheMap(currentFileName, cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(fileName);
				final String filePath = file.getAbsolutePath();
				if (file.exists())
				{
					// The delete result is not used; the not-found flag below is set either way.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onDeleteResult(boolean success)
						{
						}
					}).execute(filePath);
				}
				markNotFound(this, fileName);
				// Разрушаем кеш.
				if (fileName != null && fileName.length() > 0 && audioCaches != null)
				{
					// The source name is dropped so a later getCacheMap for it returns null.
					audioCaches.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the live map under whatever name is given. A null or empty name does nothing.
	 */
	final void saveCache(String fileName)
	{
		startSave(fileName, cacheMap);
	}

	@Override
	public final void updateProgress(String item, int progress)
	{
		// No-op once onDestroy has set cacheMap to null; the other delegating methods below follow
		// the same rule.
		if (cacheMap != null)
		{
			cacheMap.setProgress(item, progress);
		}
	}

	@Override
	public final void setItemStatus(String item, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(item, status);
		}
	}

	final void broadcastDownloaded(String fileUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.FROM_URI", fileUri);
		intent.putExtra("com.cytenix.music.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * When no map is registered for the name, a new empty map is made, registered and asked to
	 * load. When the load reports LOADED, the loader receiver calls this again with fromMerge
	 * true. With a registered map, entries from the previous map are merged in only when fromMerge
	 * is set and the maps differ. currentFileName changes on both paths.
	 */
	final void setCurrentFile(String fileName, boolean fromMerge)
	{
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null)
		{
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = cacheStatusListener;
			AudioCacheService.putCacheMap(fileName, cacheMap);
			loadCache(fileName);
		} else
		{
			newCacheMap.cacheMapListener = cacheListener;
			newCacheMap.statusListener = cacheStatusListener;
			if (fromMerge && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.merge(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Returns true when the key is already pending, when it is cached and its file exists, or when
	 * a download starts. Returns false with no map, an empty key or no connection. Overwrite true
	 * only skips the cache check below.
	 */
	@Override
	public final boolean download(String item, boolean overwrite, boolean autoplay,
									PendingIntent autoplayIntent)
	{
		if (isPending(item))
		{
			return true; // already requested
		}
		if (cacheMap != null && item != null && item.length() > 0)
		{
			if (!overwrite)
			{
				if (cacheMap.isCached(item))
				{
					// Уже скачан.
					String path = cacheMap.getPath(item);
					File f = new File(path);
					if (f.exists())
					{
						// Status READY and an ALREADY_IN_CACHE broadcast stand in for a download
						// result, so listeners see the item resolve.
						cacheMap.setStatus(item, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction("com.cytenix.music.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.cytenix.music.extra.FROM_URI", item);
						intent.putExtra("com.cytenix.music.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(intent);
						return true;
					}
				}
			}
			if (ConnectivityChecker.isConnected())
			{
				// Counted and shown only for a download that starts, so one already cached or
				// refused leaves no notification and no count that never ends.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				activeDownloads++;
				// Every download reuses the same notification id. activeDownloads, not this call,
				// decides when the foreground ends.
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(item, CacheItem.Status.QUEUED);
				// mkdirs makes the cache directory so the downloader can write the target path.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String path = cacheMap.generateFileName(item);
				// The generated name is stored before getPath is read, so TO_PATH carries the new
				// file.
				cacheMap.setFileName(item, path);
				Intent downIntent = new Intent(this, FileDownloader.class);
				downIntent.putExtra("com.cytenix.music.extra.FROM_URI", item);
				downIntent.putExtra("com.cytenix.music.extra.TO_PATH", cacheMap.getPath(item));
				downIntent.putExtra("com.cytenix.music.extra.ACCEPT_HEADER", "audio/*");
				downIntent.putExtra("com.cytenix.music.extra.AUTOPLAY", autoplay);
				// Carries the current cache name, so the receiver can tell whether the result is
				// for the current cache even if currentFileName has changed by then.
				downIntent.putExtra("com.cytenix.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downIntent.putExtra("com.cytenix.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					downIntent.putExtra("com.cytenix.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false. The overwrite argument only affected
				// the cache check above.
				downIntent.putExtra("com.cytenix.music.extra.OVERWRITE", false);
				ArrayList<String> rejectedMimeTypes = new ArrayList<>();
				// An HTML response is refused as a download result.
				rejectedMimeTypes.add("text/html");
				downIntent.putStringArrayListExtra("com.cytenix.music.extra.UNACCEPTABLE_MIME_TYPES",
						rejectedMimeTypes);
				startService(downIntent);
				// Recorded after the start, so a repeat request returns early at isPending.
				addPendingDownload(item);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean downloadSimple(final String fileName)
	{
		return download(fileName, false, false, null);
	}

	/**
	 * Works only while connected. Returns true when an async delete starts or when the item is
	 * flagged cached, and false with no map, an empty key, no connection or no cached flag.
	 */
	@Override
	public final boolean deleteCached(final String fileName)
	{
		if (cacheMap != null && fileName != null && fileName.length() > 0)
		{
			if (ConnectivityChecker.isConnected())
			{
				if (cacheMap.isCached(fileName))
				{
					final String filePath = cacheMap.getPath(fileName);
					if (filePath != null && filePath.length() > 0)
					{
						File file = new File(filePath);
						if (file.exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public final void onDeleteResult(boolean success)
								{
									if (success)
									{
										// On success the cached flag is cleared and status set to
										// READY, so the item can be downloaded again.
										cacheMap.setCached(fileName, false);
										cacheMap.setStatus(fileName, CacheItem.Status.READY);
										broadcastDeleted(fileName, filePath);
									} else
									{
										broadcastErrorMessage(fileName, getString(
												R.string.unable_to_delete_file, filePath));
									}
								}
							}).execute(filePath);
							return true;
						} else
						{
							// The file is already gone, so the flags are cleared at once and no
							// DELETED broadcast is sent.
							cacheMap.setCached(fileName, false);
							cacheMap.setStatus(fileName, CacheItem.Status.READY);
						}
					}
					// Also reached with an empty stored path, which leaves the flags unchanged.
					return true;
				}
			}
		}
		return false;
	}

	final void broadcastDeleted(String fileUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.FROM_URI", fileUri);
		intent.putExtra("com.cytenix.music.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.cytenix.music.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final CacheItem getCacheItem(String item)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(item);
		}
		// With no live map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String item)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasItem(item);
		}
		return false;
	}

	@Override
	public final boolean isCached(String item)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(item);
		}
		return false;
	}

	@Override
	public final String getCachePath(String item)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(item);
		}
		// Empty path, not null, when no map exists.
		return "";
	}

	@Override
	public final void setItemFlag(String item, boolean isCached)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(item, isCached);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients get this instance through the binder and call the AudioCacheCallbacks methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM need no work here. The service has already been created by the time
		// any command arrives.
		String action = intent.getAction();
		if (action.equals("com.cytenix.music.AudioCache.action.START"))
		{
		} else if (action.equals("com.cytenix.music.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra(
					"com.cytenix.music.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				// A missing FILENAME falls back to the current cache. Example: no extra and
				// currentFileName "a" saves "a".
				if (currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			boolean doOnlyIfChanged = intent.getBooleanExtra("com.cytenix.music.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when activity is newer than the last save.
			// Without it, the save always runs.
			if (!doOnlyIfChanged || isSaveNeeded())
			{
				saveCache(fileName);
			}
		} else if (action.equals("com.cytenix.music.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra(
					"com.cytenix.music.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			loadCache(fileName);
		} else if (action.equals("com.cytenix.music.AudioCache.action.SET_ITEM"))
		{
		} else if (action.equals("com.cytenix.music.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.cytenix.music.extra.FROM_URI");
			boolean isOverwrite = intent.getBooleanExtra(
					"com.cytenix.music.extra.OVERWRITE", false);
			boolean needsAutoplay = intent.getBooleanExtra(
					"com.cytenix.music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.cytenix.music.extra.AUTOPLAY_INTENT");
			download(key, isOverwrite, needsAutoplay, autoplayIntent);
		} else if (action.equals("com.cytenix.music.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.cytenix.music.extra.FROM_URI");
			deleteCached(key);
		}
		// START_NOT_STICKY: Android does not restart the service with a null intent after killing
		// it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialised before any command can call isConnected in download or deleteCached.
		ConnectivityChecker.init(getApplicationContext());
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel. This one is low importance, hidden on the
		// lock screen and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Make sure that cacheMap exists and notifies on events
		if (cacheMap == null
				|| cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheListener);
		}
		cacheMap.statusListener = cacheStatusListener;
		// Each receiver registers only if none exists yet, so there is exactly one registration
		// per receiver.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cytenix.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cytenix.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cytenix.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cytenix.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cytenix.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cytenix.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cytenix.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cytenix.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cytenix.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cytenix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cytenix.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cytenix.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cytenix.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cytenix.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cytenix.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so this instance does not handle that
		// save's result.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfModified();
		if (cacheMap != null)
		{
			// The map may still sit in the static registry, so its listeners are cleared to stop
			// callbacks into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.cacheMapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Built once and reused, so progress updates change only the text and bar. The channel id
	 * matches onCreate, and setOnlyAlertOnce keeps updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void loadCache(String fileName)
	{
		// Launch AudioCacheLoader to read cache from file
		if (fileName != null && fileName.length() > 0)
		{
			// A repeat request for the name already loading is dropped. If the started name was
			// the pending one, the pending slot is cleared.
			if (!fileName.equals(loadingFileName))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.cytenix.music.extra.FILENAME",
						fileName);
				loadingFileName = fileName;
				startService(loadIntent);
				if (fileName.equals(pendingLoadFileName))
				{
					pendingLoadFileName = "";
				}
			}
		}
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.cytenix.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cytenix.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks AudioCacheUpdater to mark an item downloaded inside another cache file. All three
	 * values must be non-empty, or nothing is sent. The downloader's extras, including the
	 * autoplay ones, are copied first; then name, key and path overwrite any same-named extras.
	 */
	private void sendSetDownloaded(String audioCacheFileName, String itemKey, String itemPath, Intent extras)
	{
		if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
				&& itemKey != null && !itemKey.isEmpty()
				&& itemPath != null && !itemPath.isEmpty())
		{
			Intent intent = new Intent("com.cytenix.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (extras != null)
			{
				intent.putExtras(extras.getExtras());
			}
			intent.putExtra("com.cytenix.music.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			intent.putExtra("com.cytenix.music.extra.KEY", itemKey);
			intent.putExtra("com.cytenix.music.extra.PATH", itemPath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns the text after the last separator, checking backslash only when there is no '/'.
	 * "/music/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", a bare "x.mp3" comes back
	 * unchanged and null gives "".
	 */
	private static String fileNameOf(String filePath)
	{
		if (filePath == null)
		{
			return "";
		}
		int pos = filePath.lastIndexOf('/');
		if (pos < 0)
		{
			pos = filePath.lastIndexOf('\\');
		}
		if (pos >= 0)
		{
			return filePath.substring(pos + 1);
		}
		return filePath;
	}

	private void addPendingDownload(String item)
	{
		if (pendingDownloads == null)
		{
			// ArraySet holds each key once, so repeated adds for one download leave one entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(item);
	}

	final boolean isPending(String item)
	{
		return (pendingDownloads != null && item != null
				&& pendingDownloads.contains(item));
	}

	/**
	 * file is the cache the download was started for. Results for another cache are still applied
	 * when the live map holds that key. Each branch tests a different action, so each broadcast
	 * runs at most one branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String file = intent.getStringExtra("com.cytenix.music.extra.AUDIO_CACHE_FILENAME");
			boolean current = (file != null && file.equals(currentFileName));
			if ("com.cytenix.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Starting download file
				String uri = intent.getStringExtra(
						"com.cytenix.music.extra.FROM_URI");
				// The key is added to pending here as well, so a download started elsewhere is
				// tracked once it reports in.
				if (uri != null && uri.length() > 0 && (current || cacheMap.hasItem(uri)))
				{
					String destPath = intent.getStringExtra(
							"com.cytenix.music.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(uri);
					Intent copyIntent = new Intent();
					copyIntent.setAction("com.cytenix.music.AudioCache.broadcast.DOWNLOADING");
					copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					copyIntent.putExtra("com.cytenix.music.extra.FROM_URI", uri);
					copyIntent.putExtra("com.cytenix.music.extra.TO_PATH", destPath);
					localBroadcastManager.sendBroadcast(copyIntent);
				}
			}
			if ("com.cytenix.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Download has been completed
				String uri = intent.getStringExtra(
						"com.cytenix.music.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (current || cacheMap.hasItem(uri))
					{
						String destPath = intent.getStringExtra(
								"com.cytenix.music.extra.TO_PATH");
						// Marked cached before autoplay is sent, so the played item already reads
						// as cached.
						cacheMap.setCached(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.cytenix.music.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytenix.music.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
									// Ignore error.
								}
							}
						}
						// Decided before the key is removed below, because isPending is false
						// afterwards.
						boolean releaseResources = current || isPending(uri);
						// Cleanup
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, destPath);
						// Only downloads this service counts lower the counter. Example: two
						// active and one finishes leaves one and the notification stays; the
						// second finishing saves and leaves the foreground.
						if (releaseResources)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// For another cache the updater records the result in that cache's file, and
					// its SAVED broadcast finishes the bookkeeping below if the key is still
					// pending.
					if (!current)
					{
						String destPath = intent.getStringExtra(
								"com.cytenix.music.extra.TO_PATH");
						sendSetDownloaded(file, uri, destPath, intent);
					}
				}
			}
			if ("com.cytenix.music.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Downloading progress
				String uri = intent.getStringExtra(
						"com.cytenix.music.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (current || cacheMap.hasItem(uri))
					{
						long copiedBytes = intent.getLongExtra(
								"com.cytenix.music.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.cytenix.music.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.cytenix.music.extra.TO_PATH");
						String fileName = "";
						if (filePath != null)
						{
							fileName = fileNameOf(filePath);
						}
						// Reuses the foreground notification id, so the progress replaces the
						// ongoing notification instead of adding one.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)copiedBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.cytenix.music.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Download was cancelled
				String uri = intent.getStringExtra(
						"com.cytenix.music.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (current || cacheMap.hasItem(uri))
					{
						// CANCELLED and ERROR end a counted download the same way DOWNLOADED does,
						// so the foreground can stop.
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
						if (current || isPending(uri))
						{
							// Cleanup
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.cytenix.music.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Downloading ends with error
				String uri = intent.getStringExtra("com.cytenix.music.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (current || cacheMap.hasItem(uri))
					{
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.cytenix.music.extra.ERROR_MESSAGE");
						// The downloader's message is relayed when present; otherwise the generic
						// error is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent copyErrorIntent = new Intent();
							copyErrorIntent.setAction("com.cytenix.music.AudioCache.broadcast.ERROR");
							copyErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							copyErrorIntent.putExtra("com.cytenix.music.extra.ERROR_MESSAGE",
									errorMessage);
							localBroadcastManager.sendBroadcast(copyErrorIntent);
						} else
						{
							broadcastError();
						}
						if (current || isPending(uri))
						{
							// Cleanup
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFileName, so results of an older save are ignored. Every
	 * outcome frees the save slot and starts the pending load, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytenix.music.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Moves the save time past all earlier activity, so isSaveNeeded is false
					// until the next change.
					lastSaveTime = System.currentTimeMillis();
					Intent copyIntent = new Intent();
					copyIntent.setAction("com.cytenix.music.AudioCache.broadcast.SAVED");
					copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					copyIntent.putExtra("com.cytenix.music.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(copyIntent);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.cytenix.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(
						"com.cytenix.music.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.cytenix.music.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(
						"com.cytenix.music.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE loads are folded into the current map through mergeCache. Plain loads are
	 * adopted only if they are for the current cache. Merge failures and missing merge files are
	 * silent; only plain loads report errors.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytenix.music.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean merge = intent.getBooleanExtra(
							"com.cytenix.music.extra.MERGE_AND_DELETE", false);
					if (merge)
					{
						if (mergeCache(fileName))
						{
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else
					{
						if (fileName.equals(currentFileName))
						{
							// fromMerge true keeps entries added to the placeholder map while the
							// load ran.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							// Counted as activity, so the loaded or merged state will be saved
							// later.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						} else if (fileName.equals(loadingFileName))
						{
							loadingFileName = "";
						}
					}
				}
			} else if ("com.cytenix.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.cytenix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
				boolean merge = intent.getBooleanExtra(
						"com.cytenix.music.extra.MERGE_AND_DELETE", false);
				if (merge)
				{
					// A missing merge source is only flagged, so isNotFound reports it. No error
					// is broadcast.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.cytenix.music.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.cytenix.music.extra.FILENAME");
				boolean merge = intent.getBooleanExtra(
						"com.cytenix.music.extra.MERGE_AND_DELETE", false);
				if (!merge && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results of sendSetDownloaded. SAVED always relays DOWNLOADED and sends autoplay if
	 * asked. All three outcomes end the counted download only when the key is still pending, which
	 * avoids ending it twice after the downloader receiver has done so.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytenix.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.cytenix.music.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					String destPath = intent.getStringExtra(
							"com.cytenix.music.extra.PATH");
					if (intent.getBooleanExtra("com.cytenix.music.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytenix.music.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
								// Ignore error.
							}
						}
					}
					if (isPending(uri))
					{
						// Cleanup
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, destPath);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(uri, destPath);
					}
				}
			} else if ("com.cytenix.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.cytenix.music.extra.KEY");
				// No broadcast is sent for a cancelled or failed update; only the pending set and
				// the counter change.
				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					// Cleanup
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			} else if ("com.cytenix.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.cytenix.music.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					// Cleanup
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}
}
