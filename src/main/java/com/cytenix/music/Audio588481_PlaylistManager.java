/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome by local broadcast. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences. Because of that,
 * static helpers such as isLoadingOrExpanding can read the status from any ContextWrapper. The
 * loaded or expanded playlist sits in a static field shared across service instances, and EXPAND
 * and SAVE read it, so a LOAD or setCurrentPlaylist has to come first. CANCEL is caught in
 * onStartCommand on the main thread and reaches the running work through the volatile serializer,
 * builder and cancelled flag.
 */
package com.cytenix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588481_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy change cancellation state on these from the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Serializer playlistSerializer;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent, so every later intent handled by the same
     * instance sees it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance. It is replaced after each successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;
    
    public Audio588481_PlaylistManager() {
        super("Audio588481_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Without the max-age extra, onHandleIntent defaults to one day (DateUtils.DAY_IN_MILLIS).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.cytenix.music.Audio588481.PlaylistManager.action.LOAD", null, context, Audio588481_PlaylistManager.class);
        intent.putExtra("com.cytenix.music.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra("com.cytenix.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A fresh serializer for each call, stored in the field so onStartCommand can cancel this
        // load.
        this.playlistSerializer = new Playlist.Serializer();
        Playlist playlist = null;
        try {
            // The time is taken before reading, so the age is measured from when loading started.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistSerializer.load(this, filename);
            if (!this.playlistSerializer.isCancelled()
                    && this.playlistSerializer.state != Playlist.Serializer.State.FAILED) {
                final long ageMillis = currentTimeMillis - this.playlistSerializer.timestampMillis;
                // The file is stale when its stamp is older than maxAgeMillis or lies in the
                // future. Example: with the one-day default, a file written 25 hours ago is
                // rejected with STALE and null.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(this.playlistSerializer, this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        // Reached when the serializer was cancelled or reports FAILED. The status is left
        // unchanged, which is LOADING when called from onHandleIntent.
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and STATUS key that setStatus writes.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cytenix.music.Audio588481.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Prefix of the action and broadcast strings used here. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.cytenix.music.Audio588481.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio588481_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is written with commit, which is synchronous, so a readStatus right after
        // sees the new value.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cytenix.music.Audio588481.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio588481_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they stay inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop any unfinished load or save unless a save was requested
        if (this.status != PlaylistStatus.SAVING && this.playlistSerializer != null
                && (this.playlistSerializer.state == Playlist.Serializer.State.LOADING
                || this.playlistSerializer.state == Playlist.Serializer.State.SAVING)) {
            this.playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.Builder.State.PENDING
                || this.playlistExpander.state == Playlist.Builder.State.EXPANDING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.cytenix.music.Audio588481.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.cytenix.music.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.cytenix.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation signals turns the result into CANCELLED_LOADING,
                // even after a successful load, so the static playlist is not replaced after a
                // cancel.
                if (!this.cancelled && (this.playlistSerializer == null || !this.playlistSerializer.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    // Null covers STALE, NOT_FOUND, ERROR_LOADING and a FAILED read. The STATUS
                    // extra carries whichever status was set, which is still LOADING after a
                    // FAILED read.
                    if (loadedPlaylist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.cytenix.music.Audio588481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.cytenix.music.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.cytenix.music.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.cytenix.music.Audio588481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    Audio588481_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.cytenix.music.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.cytenix.music.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
        }
        else {
            if ("com.cytenix.music.Audio588481.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion on one playlist even if the static field
                // changes meanwhile.
                final Playlist currentPlaylist = Audio588481_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    final String playlistId = currentPlaylist.id;
                    // Each id should name a string array resource; 0 is the value used when the
                    // extra is missing.
                    final int filesResId = intent.getIntExtra("com.cytenix.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cytenix.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cytenix.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cytenix.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cytenix.music.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cytenix.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (resources != null) {
                        // A new builder for each expansion, kept in the field so CANCEL can stop
                        // it mid-build.
                        this.playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.Builder playlistExpander = this.playlistExpander;
                        // Copies mode, position, options and extras so the expanded playlist keeps
                        // the current playlist's settings.
                        playlistExpander.mode = currentPlaylist.mode;
                        playlistExpander.position = currentPlaylist.position;
                        playlistExpander.options = currentPlaylist.options;
                        playlistExpander.extras = currentPlaylist.extras;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // discards the result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cytenix.music.Audio588481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, as in LOAD.
                        Audio588481_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.cytenix.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the persisted status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // Reached when no playlist is loaded, so the error carries neither a filename nor
                // a playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.cytenix.music.Audio588481.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist, so even a rejected save passes through SAVING, and
                // onDestroy leaves a serializer alone while in SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio588481_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cytenix.music.PlaylistManager.extra.FILENAME"));
                return;
            }
            // The cancel itself already happened in onStartCommand, so the queued intent only
            // needs to be consumed.
            if ("com.cytenix.music.Audio588481.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so it is not queued behind running work
        if (intent != null && "com.cytenix.music.Audio588481.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Sets every signal that onHandleIntent and loadPlaylist check.
            this.cancelled = true;
            if (this.playlistSerializer != null) {
                this.playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a builder still pending or
            // expanding.
            this.stopSelf();
        }
        // The intent is still passed on, so CANCEL also reaches onHandleIntent through the queue.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename, otherwise ERROR_SAVING. MODE_PRIVATE
     * replaces any existing app-private file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A serializer built from the playlist and held in the field. Since the status is
            // SAVING here, onDestroy leaves it running.
            this.playlistSerializer = new Playlist.Serializer(playlist);
            try {
                final Playlist.Serializer writer = this.playlistSerializer;
                writer.state = Playlist.Serializer.State.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // Writes go through a buffer and reach the file on the flush and close in the
                    // finally block.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    writer.write(dataOutputStream);
                    writer.state = Playlist.Serializer.State.DONE;
                }
                catch (IOException ex) {
                    // FAILED is recorded before rethrowing, so the outer catch can report
                    // ERROR_SAVING.
                    writer.state = Playlist.Serializer.State.FAILED;
                    throw ex;
                }
                finally {
                    if (dataOutputStream != null) {
                        try {
                            // close runs even if flush throws. An exception from either one skips
                            // the SAVED broadcast and lands in the outer catch.
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.cytenix.music.Audio588481.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cytenix.music.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for rejected arguments and for any IOException during open, write, flush or
        // close.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The error broadcast carries the current status name, so receivers can tell which operation
     * failed. Filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.cytenix.music.Audio588481.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytenix.music.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cytenix.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cytenix.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
