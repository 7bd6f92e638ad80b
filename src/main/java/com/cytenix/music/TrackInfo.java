/*
 * Immutable holder of a track's artist, album and genre, handed to TrackInfoCallback.
 */
package com.cytenix.music;

/**
 * Tags read from a cached track by AudioService.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        super();
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
