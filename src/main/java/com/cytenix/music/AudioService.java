/*
 * Bound by the activity to read a cached file's artist, album and genre on an AsyncTask thread and
 * return them on the main thread. It also holds the playlist given by the two static callbacks.
 */
package com.cytenix.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;

/**
 * Keeps the playlist that playback works from and reads a cached track's tags for the activity,
 * which binds it.
 */
public class AudioService extends Service {
    /**
     * Static and volatile, so every instance and thread sees the last playlist loaded or expanded.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        AudioService.playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        AudioService.playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Reads the tags of the file at path on a worker thread and answers on the main thread.
     */
    void readTrackInfo(final String path, final TrackInfoCallback callback) {
        new TrackInfoTask(callback).execute(path);
    }

    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;

        TrackInfoTask(final TrackInfoCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(final String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An empty or unreadable path makes setDataSource throw IllegalArgumentException,
                // which ends in a null result.
                retriever.setDataSource(paths[0]);
                return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            }
            catch (RuntimeException ex) {
                // The null reaches the callback, which then shows the dialog with blank artist,
                // album and genre.
                return null;
            }
            finally {
                try {
                    // Released in finally so that native resources are freed on both outcomes.
                    retriever.release();
                }
                catch (Exception ex) {
                    // Nothing left to free.
                }
            }
        }

        private static String tag(final MediaMetadataRetriever retriever, final int key) {
            final String value = retriever.extractMetadata(key);
            // A missing tag becomes "" instead of null.
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(final TrackInfo trackInfo) {
            // Runs on the main thread, where the callback updates dialogs.
            this.callback.onTrackInfo(trackInfo);
        }
    }
}
