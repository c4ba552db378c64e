package com.mivorio.dev842139.app1070169;

final class Audio622488$16
    implements ShoutcastMetadataTask.TrackCallback
{

    @Override
    public final void onMetadataReceived(ShoutcastInfo shoutcastinfo)
    {
		// Callback bound to the activity and item given when it was created.
		AudioItem audioItem = this.audioItem;
        Audio622488.access$3300(audio, audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int j)
    {
        // Only codes -3 and -1 record the text in lastBadHtml; other error codes are ignored.
        if(j == -3 || j == -1)
        {
            audio.lastBadHtml = s;
        }
    }


    Audio622488$16(Audio622488 audio622488, AudioItem audioitem)
    {
        audio = audio622488;
        audioItem = audioitem;
    }

    final Audio622488 audio;
    final AudioItem audioItem;
}
