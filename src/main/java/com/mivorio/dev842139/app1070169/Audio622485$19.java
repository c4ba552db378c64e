package com.mivorio.dev842139.app1070169;

import android.widget.Toast;

final class Audio622485$19 implements Runnable
{

	Audio622485$19(Audio622485 audio622485)
	{
		audio = audio622485;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a long toast instead of track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio622485 audio;
}
