package com.mivorio.dev842139.app1070169;

final class Audio622488$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio622488.access$5300(audio);
        audio.trackInfoTitle = audioItem.title;
        // Without track info the fields are set to empty strings, so nothing from a previous track
        // is shown.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, and showingTrackInfo is set before dialog 2 is shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio622488.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622488.access$5500(audio);
        audio.showDialog(2);
    }

    Audio622488$17(Audio622488 audio622488, AudioItem audioitem)
    {
        audio = audio622488;
        audioItem = audioitem;
    }

    final Audio622488 audio;
    final AudioItem audioItem;
}
