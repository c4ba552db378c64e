package com.mivorio.dev842139.app1070169;

import android.content.Context;

/** Player settings of the audio screens. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one kind of player: it streams from assets, files and URLs alike. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
