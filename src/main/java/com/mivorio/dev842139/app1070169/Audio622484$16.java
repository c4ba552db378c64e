package com.mivorio.dev842139.app1070169;

/**
 * Passes fetched stream info to the activity through its static showTrackInfo. Error codes -3 and
 * -1 keep the response text in lastBadHtml.
 */
final class Audio622484$16 implements ShoutcastFetcher.TrackCallback {
    final AudioItem item;
    final Audio622484 audio;

    Audio622484$16(Audio622484 audio622484, AudioItem audioItem) {
        this.audio = audio622484;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio622484.showTrackInfo(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
