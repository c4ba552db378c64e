package com.mivorio.dev842139.app1070169;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1) saying track info is unavailable.
 */
final class Audio622484$19 implements Runnable {
    final Audio622484 audio;

    Audio622484$19(Audio622484 audio622484) {
        this.audio = audio622484;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
