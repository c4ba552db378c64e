package com.mivorio.dev842139.app1070169;

final class Audio622485$16 implements ShoutcastInfoLoader.TrackCallback
{
	
	Audio622485$16(Audio622485 audio622485, AudioItem audioitem)
	{
		audio = audio622485;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		Audio622485.access$3300(audio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the text as lastTrackInfoHtml; other codes change nothing.
		if (i == -3 || i == -1)
			audio.lastTrackInfoHtml = s;
	}
	
	final Audio622485 audio;
	final AudioItem item;
}
