/*
 * Holds a playlist's fields and tracks, with two helpers that produce or persist it. Builder
 * collects tracks from parallel arrays, and build() copies them into a new Playlist. Serializer
 * either copies a Playlist's fields for write() or fills itself from a file with load(), and the
 * Playlist(Serializer, Context) constructor takes those loaded fields. Both helpers keep a
 * volatile state that another thread can set to CANCELLED; after that their loops stop and no
 * later state replaces it.
 */
package com.cytenix.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. It is read and written by Playlist.Serializer and built from resource
 * arrays by Playlist.Builder.
 */
public class Playlist
{
    final String id;
    final String name;
    final int mode;
    final int position;
    final int options;
    final String extras;
    /**
     * The constructor stores the given list as is; build() passes a fresh copy, while the
     * Serializer path passes the serializer's own list.
     */
    final List<AudioItem> tracks;
    
    /**
     * Takes what the serializer loaded.
     */
    Playlist(final Serializer serializer, final Context context) {
        // The serializer's track list is passed without copying, so this playlist and the
        // serializer share one list.
        this(serializer.id, serializer.name, serializer.mode, serializer.position, serializer.options, serializer.extras, serializer.tracks);
    }
    
    private Playlist(final String id, final String name, final int mode, final int position, final int options, final String extras, final List<AudioItem> tracks) {
        super();
        this.id = id;
        this.name = name;
        this.mode = mode;
        this.position = position;
        this.options = options;
        this.extras = extras;
        this.tracks = tracks;
    }
    
    /**
     * File format: timestamp, id, name, mode, position, options, extras, the track count, then
     * url, title, description and type of each track.
     */
    static class Serializer
    {
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }
        
        /**
         * Null until the first load; volatile so that a CANCELLED written on another thread is
         * seen by the track loop.
         */
        volatile State state;
        long timestampMillis;
        private String id;
        private String name;
        private int mode;
        private int position;
        private int options;
        private String extras;
        /**
         * Filled by the Playlist constructor or appended to by load(); nothing here ever clears
         * it.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        
        Serializer() {
            super();
        }
        
        Serializer(final Playlist playlist) {
            super();
            this.id = playlist.id;
            this.name = playlist.name;
            this.mode = playlist.mode;
            this.position = playlist.position;
            this.options = playlist.options;
            this.extras = playlist.extras;
            this.tracks.addAll(playlist.tracks);
        }
        
        /**
         * A missing file throws FileNotFoundException; a file that can't be read throws
         * IOException and leaves FAILED. A cancel stops reading between tracks.
         */
        void load(final Context context, final String filename) throws IOException {
            this.setState(State.LOADING);
            // openFileInput reads from the app's private files directory, and try-with-resources
            // closes the stream on every path.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly the order write() puts them out; a change to one side
                // must be matched on the other.
                this.timestampMillis = in.readLong();
                this.id = in.readUTF();
                this.name = in.readUTF();
                this.mode = in.readInt();
                this.position = in.readInt();
                this.options = in.readInt();
                this.extras = in.readUTF();
                // The count is read once; zero or a negative count adds no tracks. Java evaluates
                // the four readUTF arguments left to right, so they come in as url, title,
                // description, type.
                for (int count = in.readInt(); count > 0 && !this.isCancelled(); --count) {
                    this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // After a cancel this has no effect, so a partly read list ends with state
                // CANCELLED, not DONE.
                this.setState(State.DONE);
            }
            catch (IOException ex) {
                this.setState(State.FAILED);
                throw ex;
            }
        }
        
        /**
         * The caller owns and closes the stream. The stamp is taken at write time, so it records
         * the last save. writeUTF needs every string non-null and at most 65535 encoded bytes.
         */
        void write(final DataOutputStream out) throws IOException {
            this.timestampMillis = System.currentTimeMillis();
            out.writeLong(this.timestampMillis);
            out.writeUTF(this.id);
            out.writeUTF(this.name);
            out.writeInt(this.mode);
            out.writeInt(this.position);
            out.writeInt(this.options);
            out.writeUTF(this.extras);
            // The count goes before the tracks so that load() knows how many four-string groups
            // follow.
            out.writeInt(this.tracks.size());
            for (final AudioItem track : this.tracks) {
                out.writeUTF(track.url);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }
        
        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
        
        /**
         * A CANCELLED state set by another thread is kept.
         */
        private synchronized void setState(final State state) {
            if (this.state != State.CANCELLED) {
                this.state = state;
            }
        }
    }
    
    static class Builder
    {
        enum State { PENDING, EXPANDING, DONE, CANCELLED }
        
        /**
         * Starts PENDING. addTracks moves it to EXPANDING and build() moves it to DONE, unless a
         * cancel came first.
         */
        volatile State state = State.PENDING;
        int mode;
        int position;
        int options;
        /**
         * Empty rather than null, since Serializer.write() passes extras to writeUTF.
         */
        String extras = "";
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        
        Builder(final String id, final String name) {
            super();
            this.id = id;
            this.name = name;
        }
        
        /**
         * Adds one track a file; the four arrays run in parallel. Stops once cancelled.
         */
        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.setState(State.EXPANDING);
            // The cancel check runs before each element, so a cancel during a long list keeps the
            // tracks added so far.
            for (int i = 0; i < files.length && !this.isCancelled(); ++i) {
                this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }
        
        Playlist build() {
            this.setState(State.DONE);
            // The list is copied, so a later addTracks doesn't change the returned playlist. A
            // cancelled builder still builds, with whatever tracks it collected.
            return new Playlist(this.id, this.name, this.mode, this.position, this.options, this.extras, new ArrayList<AudioItem>(this.tracks));
        }
        
        synchronized void cancel() {
            this.state = State.CANCELLED;
        }
        
        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
        
        /**
         * The check and the write share cancel()'s lock, so a cancel can't land between them and
         * be overwritten.
         */
        private synchronized void setState(final State state) {
            if (this.state != State.CANCELLED) {
                this.state = state;
            }
        }
    }
}
