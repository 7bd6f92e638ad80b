/*
 * Lists the current playlist's tracks as FlipperItems and routes each item's actions to the cache
 * service, the audio service or the playlist manager. onCreate registers local receivers, starts
 * and binds the services and asks the playlist manager to load the playlist. Playlist broadcasts
 * either trigger an expand of the shipped tracks or rebuild the views. Cache broadcasts and the
 * cache binding only refresh the status text. The INFO action shows progress dialog 3, guarded by
 * a timeout, then info dialog 2, whose text is built from the info fields that the three nested
 * callbacks fill in.
 */
package com.cytenix.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The app's screen: the cover and one FlipperItem a track of the current playlist, with its cache
 * status. It starts and binds AudioCacheService, binds AudioService and loads the playlist; on
 * the first start the shipped tracks are expanded into it and saved.
 */
public class Audio588481 extends Activity {
    /**
     * One name serves as the file for load, expand and save, so a playlist saved after expanding
     * is the one onCreate loads next time.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Name of the cache map that the bound cache service is told to make current.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    /**
     * Prefix joined to each extra key sent to the playlist manager, for example PLAYLIST_EXTRA +
     * "FILENAME".
     */
    private static final String PLAYLIST_EXTRA = "com.cytenix.music.PlaylistManager.extra.";
    /**
     * 10000 ms, that is 10 s, that progress dialog 3 waits for track info before InfoTimeout
     * closes it.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * Last text confirmed in an item's input dialog; RENAME uses it as the new title, so it stays
     * "" until some input is confirmed.
     */
    String dialogText = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoUrl = "";
    boolean infoRequested;
    /**
     * Message for dialog 2; onCreateDialog reads it only when the dialog is built, which is why it
     * is removed before each show.
     */
    private String infoText = "";
    /**
     * Bound to the main looper, so the timeout and ShowTitleAndUrl run on the UI thread with the
     * dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout, or null when none; kept so that cancelInfoTimeout removes exactly this
     * runnable.
     */
    private Runnable infoTimeout;
    private LinearLayout items;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until cacheConnection connects and again after a disconnect; every reader checks for
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A NOT_LOADED answer starts an expand; the EXPANDED answer that follows comes back
            // here and takes the else branch, as LOADED does.
            if ((Audio588481_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio588481.this.expandShippedTracks();
            }
            else {
                Audio588481.this.showPlaylist();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache events change only the status text, so the views are refreshed, not rebuilt.
            Audio588481.this.refreshItems();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio588481.this.audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Select the map before refreshing, so that the statuses shown come from the
            // audio_cache map.
            Audio588481.this.audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
            // Items built before the bind finished showed an empty status; this fills them in.
            Audio588481.this.refreshItems();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // While null, statuses show as empty and DOWNLOAD, DELETE and cached INFO requests do
            // nothing.
            Audio588481.this.audioCacheService = null;
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio588481.this.audioService = ((ServiceBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio588481.this.audioService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        this.items = (LinearLayout) this.findViewById(R.id.items);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        final String playlistBroadcast = Audio588481_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter playlistFilter = new IntentFilter(playlistBroadcast + "PLAYLIST_LOADED");
        playlistFilter.addAction(playlistBroadcast + "PLAYLIST_EXPANDED");
        playlistFilter.addAction(playlistBroadcast + "PLAYLIST_NOT_LOADED");
        // Senders add CATEGORY_DEFAULT to their broadcasts; an intent only matches a filter that
        // lists all of its categories.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        final IntentFilter cacheFilter = new IntentFilter("com.cytenix.music.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.cytenix.music.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        // Started as well as bound, so it keeps running after onDestroy unbinds it.
        this.startService(new Intent("com.cytenix.music.AudioCache.action.START", null, this, AudioCacheService.class));
        // Binding is asynchronous; the instance arrives later in cacheConnection.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        this.bindService(new Intent(this, AudioService.class), this.audioConnection, Context.BIND_AUTO_CREATE);
        // The result comes back as one of the playlist broadcasts registered above.
        this.startService(Audio588481_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks for a save every time the screen stops, flagged ONLY_IF_CHANGED.
        final Intent intent = new Intent("com.cytenix.music.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        intent.putExtra("com.cytenix.music.extra.ONLY_IF_CHANGED", true);
        this.startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancelled first so that a pending InfoTimeout cannot fire and show a toast after the
        // activity is gone.
        cancelInfoTimeout(this);
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        this.broadcastManager.unregisterReceiver(this.cacheReceiver);
        this.unbindService(this.cacheConnection);
        this.unbindService(this.audioConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Built once with the infoText current at that moment; showDialog reuses the instance
        // until removeDialog(2) drops it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Indeterminate because the read reports no progress; it is closed by the callback or by
        // the timeout.
        if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Seeds an empty playlist and has the manager fill it from the shipped arrays, then save it.
     */
    private void expandShippedTracks() {
        Audio588481_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILENAME, this.getString(R.string.app_name)).build());
        final Intent intent = new Intent(Audio588481_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio588481_PlaylistManager.class);
        // Resource ids of the four arrays are passed rather than their contents; the manager reads
        // them itself.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.audio_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.audio_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    private void showPlaylist() {
        // Views are cleared first, so a later LOADED or EXPANDED broadcast does not add each track
        // twice.
        this.items.removeAllViews();
        final Playlist playlist = Audio588481_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (final AudioItem track : playlist.tracks) {
                final FlipperItem item = new FlipperItem(this, new AudioItemClickListener(this, track));
                // The track is kept as the view's tag; refreshItems reads it back to find its URL
                // and title.
                item.setTag(track);
                this.items.addView(item);
            }
        }
        this.refreshItems();
    }

    /**
     * Shows each track's title with its cache status, once the cache service is bound.
     */
    private void refreshItems() {
        // Each child is cast to FlipperItem and its tag to AudioItem, so only showPlaylist should
        // add views here.
        for (int i = 0; i < this.items.getChildCount(); ++i) {
            final FlipperItem item = (FlipperItem) this.items.getChildAt(i);
            final AudioItem track = (AudioItem) item.getTag();
            String status = "";
            if (this.audioCacheService != null) {
                final CacheItem cacheItem = this.audioCacheService.getCacheItem(track.url);
                // For example, a cached item with status DOWNLOADED shows "DOWNLOADED (cached)",
                // and an uncached one shows just its status name.
                status = cacheItem.cached ? cacheItem.status.name() + " (cached)" : cacheItem.status.name();
            }
            item.show(track.title, status);
        }
    }

    /**
     * Handles one chosen action for one track; DOWNLOAD and DELETE are silently ignored while the
     * cache service is unbound.
     */
    static void onItemAction(final Audio588481 activity, final AudioItem item, final ItemAction action) {
        final AudioCacheService cache = activity.audioCacheService;
        if (action == ItemAction.DOWNLOAD && cache != null) {
            cache.downloadSimple(item.url);
        }
        else if (action == ItemAction.DELETE && cache != null) {
            cache.deleteCached(item.url);
        }
        else if (action == ItemAction.INFO) {
            // Tags can be read only from a local file, so uncached tracks show just their title
            // and URL.
            if (cache != null && cache.isCached(item.url)) {
                activity.showDialog(3);
                // The timeout starts before the read. If audioService is null, no callback comes
                // and the timeout closes the dialog after 10 s with a toast.
                activity.infoTimeout = new InfoTimeout(activity);
                activity.handler.postDelayed(activity.infoTimeout, INFO_TIMEOUT_MILLIS);
                if (activity.audioService != null) {
                    activity.audioService.readTrackInfo(cache.getCachePath(item.url), new ServiceShowInfoCallback(activity, item));
                }
            }
            else {
                // Posted instead of run directly, so it runs on a later turn of the main loop.
                activity.handler.post(new ShowTitleAndUrl(activity, item));
            }
        }
        else if (action == ItemAction.RENAME) {
            // Uses whatever onInput stored last; with no confirmed input this is "" or an older
            // text.
            item.title = activity.dialogText;
            activity.refreshItems();
            // Saves the whole playlist file so that the new title survives a restart.
            final Intent intent = new Intent(Audio588481_PlaylistManager.getActionPrefix() + "action.SAVE", null, activity, Audio588481_PlaylistManager.class);
            intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            activity.startService(intent);
        }
    }

    /**
     * Formats the info dialog's text from the six info fields.
     */
    static void formatInfoText(final Audio588481 activity) {
        // The track_info string takes six format arguments in this order: title, artist, album,
        // genre, comment, URL.
        activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    /**
     * Removes the pending info timeout.
     */
    static void cancelInfoTimeout(final Audio588481 activity) {
        // Calling it when nothing is pending does nothing.
        if (activity.infoTimeout != null) {
            activity.handler.removeCallbacks(activity.infoTimeout);
            activity.infoTimeout = null;
        }
    }

    /**
     * Drops dialog 2, so it is built anew with the current info text.
     */
    static void removeInfoDialog(final Audio588481 activity) {
        activity.removeDialog(2);
    }

    /**
     * Forwards item actions for one audio item to the activity and records text typed into its input
     * dialog.
     */
    static final class AudioItemClickListener implements FlipperItem.Listener {
        final AudioItem mAudioItem;
        final Audio588481 mAudio588481;

        AudioItemClickListener(final Audio588481 audio588481, final AudioItem audioItem) {
            super();
            this.mAudio588481 = audio588481;
            this.mAudioItem = audioItem;
        }

        @Override
        public final void onAction(final ItemAction actionSelection) {
            // Each item has its own listener, so the action always reaches onItemAction with that
            // item's track.
            Audio588481.onItemAction(this.mAudio588481, this.mAudioItem, actionSelection);
        }

        @Override
        public final void onInput(final String text, final int result) {
            // Only these two result codes keep the entered text
            switch (result) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_POSITIVE: {
                    // Any other result code leaves the previous dialogText unchanged.
                    this.mAudio588481.dialogText = text;
                }
            }
        }
    }

    /**
     * Fills the info fields for one item from the service result, then replaces dialog 3 with dialog
     * 2.
     */
    static final class ServiceShowInfoCallback implements TrackInfoCallback {
        final AudioItem mAudioItem;
        final Audio588481 mAudio588481;

        ServiceShowInfoCallback(final Audio588481 audio588481, final AudioItem audioItem) {
            super();
            this.mAudio588481 = audio588481;
            this.mAudioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.mAudio588481.removeDialog(3);
            // Cancelling the timeout keeps the failure toast from following a result that did
            // arrive.
            Audio588481.cancelInfoTimeout(this.mAudio588481);
            this.mAudio588481.infoTitle = this.mAudioItem.title;
            // A null result still opens the dialog. Artist, album and genre are then empty rather than
            // left from an earlier track.
            if (trackInfo != null) {
                this.mAudio588481.infoArtist = trackInfo.artist;
                this.mAudio588481.infoAlbum = trackInfo.album;
                this.mAudio588481.infoGenre = trackInfo.genre;
            }
            else {
                this.mAudio588481.infoArtist = "";
                this.mAudio588481.infoAlbum = "";
                this.mAudio588481.infoGenre = "";
            }
            // The comment is always cleared; the result carries no comment.
            this.mAudio588481.infoComment = "";
            this.mAudio588481.infoUrl = this.mAudioItem.url;
            Audio588481.formatInfoText(this.mAudio588481);
            this.mAudio588481.infoRequested = true;
            // Dropped so that showDialog builds dialog 2 again with the infoText just formatted.
            Audio588481.removeInfoDialog(this.mAudio588481);
            this.mAudio588481.showDialog(2);
        }
    }

    /**
     * Opens the info dialog with only the item's title and url.
     */
    static final class ShowTitleAndUrl implements Runnable {
        final AudioItem mAudioItem;
        final Audio588481 mAudio588481;

        ShowTitleAndUrl(final Audio588481 audio588481, final AudioItem audioItem) {
            super();
            this.mAudio588481 = audio588481;
            this.mAudioItem = audioItem;
        }

        @Override
        public final void run() {
            this.mAudio588481.removeDialog(3);
            Audio588481.cancelInfoTimeout(this.mAudio588481);
            // The order does not matter here: dialog 2 is rebuilt only at showDialog, after
            // formatInfoText has run.
            Audio588481.removeInfoDialog(this.mAudio588481);
            this.mAudio588481.infoTitle = this.mAudioItem.title;
            // Every detail field is cleared so the dialog shows nothing left over from a previously
            // viewed track.
            this.mAudio588481.infoArtist = "";
            this.mAudio588481.infoAlbum = "";
            this.mAudio588481.infoGenre = "";
            this.mAudio588481.infoComment = "";
            this.mAudio588481.infoUrl = this.mAudioItem.url;
            Audio588481.formatInfoText(this.mAudio588481);
            this.mAudio588481.infoRequested = true;
            this.mAudio588481.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user track info could not be fetched.
     */
    static final class InfoTimeout implements Runnable {
        final Audio588481 mAudio588481;

        InfoTimeout(final Audio588481 audio588481) {
            super();
            this.mAudio588481 = audio588481;
        }

        @Override
        public final void run() {
            // The read itself is not cancelled; a result that comes later still runs
            // ServiceShowInfoCallback and opens dialog 2.
            this.mAudio588481.removeDialog(3);
            Toast.makeText(this.mAudio588481, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
