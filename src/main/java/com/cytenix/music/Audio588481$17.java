package com.cytenix.music;

/**
 * Fills the info fields for one item from the service result, then replaces dialog 3 with dialog
 * 2.
 */
final class Audio588481$ServiceShowInfoCallback implements TrackInfoCallback {
    final AudioItem mAudioItem;
    final Audio588481 mAudio588481;

    Audio588481$ServiceShowInfoCallback(final Audio588481 audio588481, final AudioItem audioItem) {
        super();
        this.mAudio588481 = audio588481;
        this.mAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.mAudio588481.removeDialog(3);
        Audio588481.access$5300(this.mAudio588481);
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
        Audio588481.access$5100(this.mAudio588481);
        this.mAudio588481.infoRequested = true;
        Audio588481.access$5500(this.mAudio588481);
        this.mAudio588481.showDialog(2);
    }
}
