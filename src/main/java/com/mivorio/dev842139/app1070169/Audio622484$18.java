package com.mivorio.dev842139.app1070169;

/**
 * Fallback that shows only the item's own title and description. It clears artist, album, year and
 * stream fields before showing dialog 2.
 */
final class Audio622484$18 implements Runnable {
    final AudioItem item;
    final Audio622484 audio;

    Audio622484$18(Audio622484 audio622484, AudioItem audioItem) {
        this.audio = audio622484;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfoProgressDialog();
        this.audio.hideTrackInfoProgressBar();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.loadTrackInfoImage();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
