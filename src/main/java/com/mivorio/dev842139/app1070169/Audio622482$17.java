package com.mivorio.dev842139.app1070169;

/**
 * Shows dialog 2 when a track lookup finishes. A null result still shows the item's title and
 * description, with artist, album and year left empty.
 */
final class Audio622482$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio622482 audio;

    Audio622482$17(Audio622482 audio622482, AudioItem audioItem) {
        this.audio = audio622482;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfoProgressDialog();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream field is always cleared, so a previous stream's text never remains.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.loadTrackInfoImage();
        this.audio.showingTrackInfo = true;
        this.audio.hideTrackInfoProgressBar();
        this.audio.showDialog(2);
    }
}
