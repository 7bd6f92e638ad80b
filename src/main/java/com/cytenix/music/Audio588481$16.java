package com.cytenix.music;

/**
 * Forwards item actions for one audio item to the activity and records text typed into its input
 * dialog.
 */
final class Audio588481$AudioItemClickListener implements FlipperItem.Listener {
    final AudioItem mAudioItem;
    final Audio588481 mAudio588481;

    Audio588481$AudioItemClickListener(final Audio588481 audio588481, final AudioItem audioItem) {
        super();
        this.mAudio588481 = audio588481;
        this.mAudioItem = audioItem;
    }

    @Override
    public final void onAction(final ItemAction actionSelection) {
        Audio588481.access$3300(this.mAudio588481, this.mAudioItem, actionSelection);
    }

    @Override
    public final void onInput(final String s, final int n) {
        // Only these two result codes keep the entered text
        switch (n) {
            case -3:
            case -1: {
                // Any other result code leaves the previous dialogText unchanged.
                this.mAudio588481.dialogText = s;
            }
        }
    }
}
