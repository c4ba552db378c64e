package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the files directory, registers the map under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
        String result;

        File file = getFileStreamPath(filename);
        if (!file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // The map is registered before LOADED goes out, because the service looks it up
                // by name when LOADED arrives.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                result = "LOADED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
