package com.mivorio.dev842139.app1070169;

import android.widget.Toast;

final class Audio622488$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622488$19(Audio622488 audio622488)
    {
        audio = audio622488;
    }

    final Audio622488 audio;
}
