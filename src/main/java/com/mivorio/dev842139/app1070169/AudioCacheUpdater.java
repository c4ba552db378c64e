package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file other than the service's current
 * one: KEY is marked downloaded and completed at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the file's), and the file is saved. It answers SAVED or ERROR with all the
 * request's extras, the autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start comes from startForegroundService, which needs startForeground soon after.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.mivorio.dev842139.app1070169.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.PATH");
        String result = "SAVED";

        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            cache.setPath(key, path);
            cache.setCompleted(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
