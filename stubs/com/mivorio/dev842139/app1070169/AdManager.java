/*
 * Stand-in for the ad service (not part of this app's own code): the screens call it
 * to show a banner in their ad container, and it shows nothing.
 */
package com.mivorio.dev842139.app1070169;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into container; the stand-in leaves the container empty. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    /** Would resume the ad views after the screen comes back. */
    public static void resume() {
    }
}
