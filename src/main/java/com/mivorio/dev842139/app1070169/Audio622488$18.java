package com.mivorio.dev842139.app1070169;

final class Audio622488$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's own title and description; all looked-up fields are
        // blanked.
        audio.removeDialog(3);
        Audio622488.access$5300(audio);
        Audio622488.access$5500(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio622488.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio622488$18(Audio622488 audio622488, AudioItem audioitem)
    {
        audio = audio622488;
        audioItem = audioitem;
    }

    final Audio622488 audio;
    final AudioItem audioItem;
}
