package com.mivorio.dev842139.app1070169;

final class Audio622485$17 implements TrackInfoListener
{

	Audio622485$17(Audio622485 audio622485, AudioItem audioitem)
	{
		audio = audio622485;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio622485.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so earlier values are not kept.
		if (trackinfo != null)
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio622485.access$5100(audio);
		// Every field is set before showDialog(2), so nothing from a previous track remains.
		audio.showingTrackInfo = true;
		Audio622485.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio622485 audio;
	final AudioItem item;
}
