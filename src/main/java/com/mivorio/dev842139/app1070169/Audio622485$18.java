package com.mivorio.dev842139.app1070169;

final class Audio622485$18 implements Runnable
{

	Audio622485$18(Audio622485 audio622485, AudioItem audioitem)
	{
		audio = audio622485;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This path has no lookup result. Artist, album, year and shoutcast are blank; title and
		// description come from the item.
		audio.removeDialog(3);
		Audio622485.access$5300(audio);
		Audio622485.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio622485.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio622485 audio;
	final AudioItem item;
}
