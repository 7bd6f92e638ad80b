package com.cytenix.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio588481$19 implements Runnable {
    final Audio588481 mAudio588481;

    Audio588481$19(final Audio588481 audio588481) {
        super();
        this.mAudio588481 = audio588481;
    }

    @Override
    public final void run() {
        this.mAudio588481.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.mAudio588481, R.string.unable_to_get_track_info, 1).show();
    }
}
