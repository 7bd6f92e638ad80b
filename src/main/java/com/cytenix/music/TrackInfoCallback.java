/*
 * Single-method listener that receives the tags looked up for one track.
 */
package com.cytenix.music;

/**
 * Answered on the main thread; null when the track's tags can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
