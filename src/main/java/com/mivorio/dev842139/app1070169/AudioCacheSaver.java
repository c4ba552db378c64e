/*
 * Each save request runs on the IntentService's single worker thread, one at a time, after
 * onStartCommand has put the service in the foreground. The outcome goes out as a local broadcast
 * whose action ends in the result word. The broadcast carries the requested FILENAME back, so a
 * listener can match it to its request.
 */
package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the files
 * directory and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start comes from startForegroundService, which needs startForeground soon after.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        // The superclass queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
        // Starts as ERROR, so a map that is not registered and a failed write both end in the same
        // answer.
        String result = "ERROR";

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null)
        {
            try
            {
                // getFileStreamPath resolves the name inside the app's private files directory.
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e)
            {
                // ERROR
            }
        }

        // The result word becomes the action's suffix, so listeners register one action per
        // outcome.
        Intent broadcast = new Intent("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
