/*
 * Stand-in for the ad service's settings (not part of this app's own code): the
 * placements the screens ask AdManager for.
 */
package com.mivorio.dev842139.app1070169;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        BANNER
    }
}
