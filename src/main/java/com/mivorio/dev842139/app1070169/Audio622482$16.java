package com.mivorio.dev842139.app1070169;

/**
 * Passes fetched stream info on to the activity. Error codes -3 and -1 keep the response text in
 * lastBadHtml.
 */
final class Audio622482$16 implements ShoutcastFetcher.TrackCallback {
    final AudioItem item;
    final Audio622482 audio;

    Audio622482$16(Audio622482 audio622482, AudioItem audioItem) {
        this.audio = audio622482;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
