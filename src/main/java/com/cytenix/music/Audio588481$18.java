package com.cytenix.music;

/**
 * Opens the info dialog with only the item's title and url.
 */
final class Audio588481$18 implements Runnable {
    final AudioItem mAudioItem;
    final Audio588481 mAudio588481;

    Audio588481$18(final Audio588481 audio588481, final AudioItem audioItem) {
        super();
        this.mAudio588481 = audio588481;
        this.mAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.mAudio588481.removeDialog(3);
        Audio588481.access$5300(this.mAudio588481);
        Audio588481.access$5500(this.mAudio588481);
        this.mAudio588481.infoTitle = this.mAudioItem.title;
        // Every detail field is cleared so the dialog shows nothing left over from a previously
        // viewed track.
        this.mAudio588481.infoArtist = "";
        this.mAudio588481.infoAlbum = "";
        this.mAudio588481.infoGenre = "";
        this.mAudio588481.infoComment = "";
        this.mAudio588481.infoUrl = this.mAudioItem.url;
        Audio588481.access$5100(this.mAudio588481);
        this.mAudio588481.infoRequested = true;
        this.mAudio588481.showDialog(2);
    }
}
