/*
 * Runs an Android service that keeps an in-memory map of cached audio files keyed by URI, tied to
 * a named cache file whose map is saved and loaded by other services. Requests come from bound
 * clients through the AudioCacheApi methods or from start intents. The service then starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater jobs, and four receivers
 * handle their local broadcasts. Those receivers update the current map, the pending-download set,
 * the active-download counter and the foreground notification, then rebroadcast AudioCache events.
 * The current map, the current, loading, saving and queued file names, and the change and save
 * timestamps are shared by all of these paths. Receivers are registered in onCreate, so the
 * service must be created before any job reports back.
 */
package com.mivorio.dev842139.app1070169;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of caller: bound clients reach the AudioCacheApi methods through the binder
 * returned by onBind, and other code sends start intents whose action selects the work in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Number of downloads holding the foreground notification. Each showForegroundNotification
     * call adds one, and each terminal downloader or updater broadcast for a counted URI takes one
     * away. When the count reaches zero it is clamped there, unsaved changes are saved and the
     * foreground state is dropped.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate and used by every broadcast helper and receiver registration, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file that the current map belongs to, or empty until a file is chosen. New
     * downloads are tagged with it, and FileDownloaderReceiver compares the tag against it to
     * decide which map an event belongs to.
     */
    private String currentFilename = "";
    /**
     * Name of a cache file waiting to be loaded once the running save ends. It is cleared when
     * that load starts or when the loader reports the name loaded.
     */
    private String queuedFilename = "";
    /**
     * Time of the most recent status change in the current map, or of a merge. hasChangedSinceSave
     * compares it with lastSaveTime; for example, a change at 5000 ms after a save at 4000 ms
     * means there are changes to save.
     */
    private long lastChangeTime;
    /**
     * Updated only when the saver reports success, so a cancelled or failed save leaves
     * hasChangedSinceSave true and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Created once by getNotificationBuilder and reused, so each progress update modifies the same
     * builder and only changes the text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs whose downloads this service counts. Every removal path sets the set back to null once
     * it is empty, so lookups must go through isPendingDownload. download() returns early for a
     * URI already here, so no second job is started for it.
     */
    private Set<String> pendingDownloads;
    /**
     * The map that all AudioCacheApi calls act on. switchCache and merge loads replace it, and
     * onDestroy sets it to null, which is why the API methods check for null first.
     */
    private AudioCacheMap cache;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast. It is attached
     * to every map the service creates or adopts as current.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                // The failure broadcast carries the key as the FILE extra and a localized message
                // naming the path that could not be deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. On each status change it stamps lastChangeTime, so the next
     * saveIfChanged will persist the map. It then rebroadcasts the change and forwards it to
     * statusListener when one is set.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, final CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, state);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Receivers are null until onCreate registers them and are set back to null in onDestroy. The
     * null checks in onCreate therefore stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSave refuses another save of the same name while
     * it is set, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in flight, or empty. startLoading skips a name equal to it, and the
     * loader receiver acts only on results for this name when not merging.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Size argument given to every AudioCacheMap this service creates: in the constructor, in
     * onCreate and in switchCache.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * The counter is raised before the service enters the foreground, so each call must be matched
     * by exactly one decrement in a terminal handler. Progress updates reuse the same notification
     * id, so they replace this notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registry from cache file name to map, shared by every instance in the process and created on
     * first registration. A concurrent map is used, and because registerCache is public and
     * static, code outside this service can place maps here too.
     */
    private static Map<String, AudioCacheMap> caches;

    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Null or empty names are ignored. This also matters because ConcurrentHashMap rejects
        // null keys.
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                // A null map removes the entry rather than being stored, since ConcurrentHashMap
                // rejects null values. A non-null map replaces any earlier map under the same
                // name.
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or when the name is
     * absent. Callers treat null as meaning no map is loaded for that name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && caches != null)
        {
            cache = caches.get(filename);
        }

        return cache;
    }

    /**
     * Persists a flag in the service's private preferences under "notfound_" plus the name; for
     * example, "old" becomes "notfound_old". apply() writes it asynchronously. mergeAndDelete
     * checks this flag and skips flagged names.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when no flag was stored for it.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Handles the outcome of the AudioCacheSaver job started by startSave. Each of the three
     * outcomes clears savingFilename and then starts any queued load, so a queued load waits until
     * the save ends. Only success updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                // A broadcast for a name other than the save in flight is ignored and leaves
                // savingFilename set.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasChangedSinceSave stays true.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    // Cleared before the queued load starts, so a later startSave for the same
                    // name is no longer refused.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        // Cleared here as well because startLoading skips a name already being
                        // loaded, and in that case it leaves the queue untouched.
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. In
     * merge mode, a loaded file other than the current one is folded into the current cache, and
     * its file is then deleted and flagged. In normal mode, the file matching loadingFilename
     * becomes the current cache through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // The current file is excluded, since merging it into itself would delete
                        // the live cache's own file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // The loaded map is looked up in the registry by name. If it is
                            // absent, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null)
                            {
                                // Attaching the listeners lets status changes and delete results
                                // of the adopted map reach this service.
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = cacheListener;

                                // The loaded map absorbs the entries of the current map and then
                                // becomes the current map itself.
                                if (mergeCache != cache && cache != null)
                                {
                                    mergeCache.mergeFrom(cache);
                                }
                                cache = mergeCache;
                                // Registering the combined map under the current name means the
                                // next save of the current file writes the merged entries.
                                registerCache(currentFilename, cache);

                                // The name is resolved in the app's private files directory. The
                                // file is deleted in the background and the result is ignored.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    }).execute(filePath);
                                }

                                // Flagged so that later mergeAndDelete calls skip this name, now
                                // that its file is gone.
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null)
                                {
                                    caches.remove(filename);
                                }

                                // Stamping the change time makes the next saveIfChanged persist
                                // the merged map.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // If no map is registered under this name, switchCache installs an empty
                        // map. Its startLoading call is skipped because loadingFilename still
                        // holds this name until it is cleared below.
                        switchCache(filename, true);

                        // The loaded name needs no further load, so a matching queue entry is
                        // dropped.
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, after switchCache, which keeps switchCache from requesting
                        // the same load again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                // Only a cancel of the load in flight is reported; it also frees startLoading for
                // that name.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, with no broadcast, so
                // mergeAndDelete will not request it again. markNotFound ignores a null or empty
                // name.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without flagging the name, so a later
                // mergeAndDelete may request the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles results of the AudioCacheUpdater job that FileDownloaderReceiver starts for
     * downloads tagged with a cache file other than the current one. Events are matched by the KEY
     * extra rather than by file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.PATH");

                    // The autoplay PendingIntent is sent before any bookkeeping. A
                    // CanceledException means its target no longer accepts it, and the exception
                    // is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Do nothing
                            }
                        }
                    }

                    // Only keys in the pending set count against activeDownloads. Other keys only
                    // produce the DOWNLOADED rebroadcast.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        // Clamping at zero keeps extra terminal broadcasts from driving the
                        // counter negative. The save is started before stopForeground(true)
                        // removes the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save any changes once the last active download completes.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // A cancel sends no rebroadcast. It only releases the key from the pending set
                    // and the counter.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Force a save when the last active download completes.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // An error follows the same bookkeeping as a cancel, and no error broadcast is
                    // sent from here.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Force a save when the last active download completes.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader progress and results. An event applies to the current map when its
     * AUDIO_CACHE_FILENAME tag equals currentFilename, or when the current map reports the URI as
     * downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.AUDIO_CACHE_FILENAME");
            // download() tags each job with the current file name when it starts, so after a
            // switch, events from jobs started under another file do not match here.
            boolean currentFilenameDownload = (filename != null && filename.equals(currentFilename));

            if ("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");
                // Records the URI as downloading and adds it to the pending set; the ArraySet
                // ignores a duplicate entry. It then rebroadcasts the event with its target path.
                if (fromUri != null && fromUri.length() > 0 && (currentFilenameDownload || cache.isDownloading(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFilenameDownload || cache.isDownloading(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH");
                        // The item is marked complete and then set to DOWNLOADED in the current
                        // map.
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // Do nothing
                                }
                            }
                        }

                        // The download counts against activeDownloads if it was tagged with the
                        // current file, or if its URI is pending. For example, a download started
                        // under "a" while "b" is now current is still counted when its URI is in
                        // the pending set.
                        boolean activeDownload = currentFilenameDownload;
                        if (!currentFilenameDownload && isPendingDownload(fromUri))
                        {
                            activeDownload = true;
                        }

                        // The URI is removed from the pending set before the DOWNLOADED
                        // rebroadcast.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (activeDownload)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Force a save when the last active download completes.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache file are handed to AudioCacheUpdater
                    // with that file name, key and path. This runs even when the branch above has
                    // also updated the current map.
                    if (!currentFilenameDownload)
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent saveIntent = new Intent("com.mivorio.dev842139.app1070169.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All original extras, including any autoplay ones, are copied
                                // first. The file name, key and path set after them override the
                                // copied values.
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra("com.mivorio.dev842139.app1070169.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.mivorio.dev842139.app1070169.extra.KEY", fromUri);
                            saveIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PATH", toPath);
                            // Started as a foreground service, so on Android O and later the
                            // updater has to enter the foreground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFilenameDownload || cache.isDownloading(fromUri)))
                {
                    long bytes = intent.getLongExtra("com.mivorio.dev842139.app1070169.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app1070169.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH");
                    // The title is the last path segment; for example, "/files/audio/song.mp3"
                    // gives "song.mp3". A backslash is tried only when no forward slash exists,
                    // and a path with neither is used whole.
                    String title = "";
                    if (toPath != null)
                    {
                        title = toPath;
                        int slashPosition = title.lastIndexOf('/');
                        if (slashPosition < 0)
                        {
                            slashPosition = title.lastIndexOf('\\');
                        }

                        if (slashPosition >= 0)
                        {
                            title = title.substring(slashPosition + 1);
                        }
                    }

                    // Notifying with the same id that startForeground used updates the foreground
                    // notification in place. The shared builder keeps this text until the next
                    // update.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(title)
                            .setProgress((int)totalBytes, (int)bytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");
                // The item is marked CANCELLED in the current map. The counter is released only
                // for downloads tagged with the current file or still pending.
                if (fromUri != null && fromUri.length() > 0 && (currentFilenameDownload || cache.isDownloading(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentFilenameDownload || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Force a save when the last active download completes.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFilenameDownload || cache.isDownloading(fromUri)))
                {
                    // The item is marked ERROR. A message from the downloader is rebroadcast in
                    // the FILE extra, unlike broadcastErrorMessage, which puts the message in
                    // ERROR_MESSAGE and the key in FILE.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILE", message);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (currentFilenameDownload || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Force a save when the last active download completes.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService()
    {
        // A map exists from construction on. onCreate replaces it only if it is null or
        // AudioCacheMap.EMPTY, and attaches the status listener there.
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    // region Service overrides

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that holds this service, so clients call the
        // AudioCacheApi methods on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later;
        // onRebind is not overridden here.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Order matters here: the broadcast manager must exist before receivers are registered,
        // and the "audio_cache" channel must exist before notifications built for it are posted on
        // Android O and later.
        super.onCreate();

        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the progress notification stays unobtrusive.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // The status listener is attached here, not in the constructor, so status changes are
        // rebroadcast only after the broadcast manager exists.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null)
        {
            // Local broadcasts reach only receivers in this process. Each filter also requires the
            // default category, which every sender here adds.
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev842139.app1070169.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Registration resets the in-flight save name, so a stale value cannot block
                // startSave.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev842139.app1070169.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. START_NOT_STICKY means the system does not
        // restart the service with a null intent after it is killed.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond creating and starting the service.
        if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when a change has been stamped after
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // startLoading ignores an empty name or a name that is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev842139.app1070169.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // Return value is START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no job broadcast arrives during teardown. As a
        // result, the saver result for the final save below is not observed by this service.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Force a save if any non-saved changes have been made.
        saveIfChanged();

        // The listeners are detached so the map, which may stay in the static registry, no longer
        // calls back into this destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With the field null, later API calls on this instance return their empty defaults.
        cache = null;

        super.onDestroy();
    }

    // endregion

    private void switchCache(String filename, boolean merge)
    {
        // When no map is registered for the name, an empty map is registered under it and a load
        // is requested; the old entries are left behind and the merge flag is not used. Otherwise
        // the registered map is adopted, optionally absorbing the old map's entries. In both cases
        // currentFilename changes last.
        AudioCacheMap mergeCache = getCache(filename);

        if (mergeCache == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;

            registerCache(filename, cache);

            startLoading(filename);
        }
        else
        {
            mergeCache.deleteListener = deleteListener;
            mergeCache.statusListener = cacheListener;

            if (merge && cache != null && mergeCache != cache)
            {
                mergeCache.mergeFrom(cache);
            }

            cache = mergeCache;
        }

        currentFilename = filename;
    }

    /**
     * Null-safe because pendingDownloads is null whenever it is empty.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private boolean hasChangedSinceSave()
    {
        // Compares the two timestamps. For example, a change at 7000 ms and a save at 6000 ms
        // gives true; equal values give false.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            System.currentTimeMillis();
            // Saves the current map under the current name. startSave ignores the request when no
            // current file has been chosen.
            startSave(currentFilename, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
             // Uses the "audio_cache" channel created in onCreate. It is ongoing and alerts only
             // once, so frequent progress updates do not sound again.
             notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void persistCurrent()
    {
        // Registering first keeps the outgoing map reachable by name, even when startSave skips
        // because a save of the same name is already running.
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private void saveCache(String filename)
    {
        startSave(filename, cache);
    }

    private void startSave(String filename, AudioCacheMap cache)
    {
        // Only the name travels in the intent, so the map is registered under that name first.
        // savingFilename is set before the job starts, so a repeat request for the same name is
        // refused until the saver reports back. A save of another name overwrites savingFilename,
        // and then only the latest save is honoured.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            // The set is created on first use because every removal path sets it to null once it
            // is empty.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final void startLoading(String filename)
    {
        // The name is recorded before the loader starts, so the loader receiver can match the
        // result, and a matching queue entry is dropped because the load is now under way.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The FILE extra is an empty string, which marks the error as not tied to a particular
        // item.
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The message goes in ERROR_MESSAGE and the item key in FILE.
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastStatusChange(String key, CacheItem.CacheState status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as its enum name, for example "DOWNLOADING", so the status must not
        // be null.
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    // region AudioCacheApi implementation

    @Override
    public final void mergeAndDelete(String filename)
    {
        // The name must be non-null because length() is called on it. Flagged names and the
        // current file are skipped. The loader replies with MERGE_AND_DELETE set, which sends the
        // result to the merge branch of the loader receiver.
        if (filename.length() > 0 && !isMarkedNotFound(AudioCacheService.this, filename) && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev842139.app1070169.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app1070169.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    @Override
    public final void setCurrentFile(String filename)
    {
        // An empty name is ignored, and the same name as the current one returns at once.
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                // While no file is chosen, entries gathered so far are merged into the new file's
                // map. For example, items downloaded before choosing "b" end up in "b".
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    // No current file yet, so switch directly to the new file and merge the
                    // existing cache into it.
                    switchCache(filename, true);
                    return;
                }

                // Register and save the current cache before switching.
                persistCurrent();
            }

            // Reached after the outgoing cache is saved, or when no map exists. In either case the
            // new map is taken as is, without merging in the old entries.
            switchCache(filename, false);
        }
    }

    @Override
    public final boolean downloadFile(String uri)
    {
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A pending URI returns true at once, so repeat requests start no second job or
        // notification.
        if (isPendingDownload(uri))
        {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0)
        {
            // Without overwrite, a cached record whose file still exists is reported as READY and
            // ALREADY_IN_CACHE. If the record exists but the file is missing, the code falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(uri))
            {
                String path = cache.getFilePath(uri);
                File file = new File(path);
                if (file.exists())
                {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // When offline, the method returns false without changing any status.
            if (NetworkUtils.isOnline())
            {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                File directory = new File(cache.getDirectory());
                directory.mkdirs();

                // A fresh path is generated and stored before the intent is built, so getFilePath
                // returns the new target for TO_PATH.
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH", cache.getFilePath(uri));

                intent.putExtra("com.mivorio.dev842139.app1070169.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", autoplay);
                // The job is tagged with the current file name. FileDownloaderReceiver compares
                // this tag to route the results, and it sends the job to AudioCacheUpdater if the
                // current file has changed since.
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.OVERWRITE", false);

                // Downloads of the listed MIME type, here text/html, are marked as unacceptable to
                // the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev842139.app1070169.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The service enters the foreground and counts the download before the job starts.
                // The matching decrement happens in whichever terminal broadcast arrives for this
                // URI.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);

                startService(intent);

                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1070169.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev842139.app1070169.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState status = cache.getStatus(uri);
            // Only QUEUED or DOWNLOADING items are sent a cancel. The downloader's CANCELLED
            // broadcast then updates the status, the pending set and the counter.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev842139.app1070169.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String uri)
    {
        // The method only proceeds when online and when the item is cached. It returns true once
        // these checks pass, even if no path is recorded.
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline() && cache.isCached(uri))
        {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // On success the item becomes not completed and READY, and a DELETED
                            // broadcast is sent. On failure an error naming the path is broadcast
                            // instead.
                            if (success) {
                                cache.setCompleted(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // When the file is already gone, the record is reset directly and no broadcast
                    // is sent.
                    cache.setCompleted(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Sets the progress of an item in the current cache.
     *
     * @param key      The key to the item.
     * @param progress The progress of the item.
     */
    @Override
    public final void setProgress(String key, int progress)
    {
        // After onDestroy the cache is null, and calls like this one are silently ignored.
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Updates the progress of an item in the cache.
     *
     * @param key      The key to the item.
     * @param progress The current progress of the item.
     * @param status   The current status of the item.
     */
    @Override
    public final void updateProgress(String key, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.updateProgress(key, progress, status);
        }
    }

    /**
     * Updates the status of a cache item.
     *
     * @param key    The key to the item.
     * @param status The new status of the item.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    /**
     * Marks the specified item as completed.
     *
     * @param key       The key to the item.
     * @param completed True if the item has been completely downloaded.
     */
    @Override
    public final void setCompleted(String key, boolean completed)
    {
        if (cache != null)
        {
            cache.setCompleted(key, completed);
        }
    }

    /**
     * Retrieves a cache item with the specified key.
     *
     * @param key The key to the item required.
     * @return The item from the current cache, or an empty item if there is no cache.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Checks if the specified item is currently being downloaded.
     *
     * @param key The key of the item to check.
     * @return true if the item matching the specified key is present in the cache and is currently
     * downloading.
     */
    @Override
    public final boolean isDownloading(String key)
    {
        if (cache != null)
        {
            return cache.isDownloading(key);
        }

        return false;
    }

    /**
     * Checks if the file associated with the specified key has been downloaded and present in the
     * current cache directory.
     *
     * @param key The key to the required file.
     * @return true if the file matching the specified key is present in the cache.
     */
    @Override
    public final boolean isCached(String key)
    {
        if (cache != null)
        {
            return cache.isCached(key);
        }

        return false;
    }

    /**
     * Gets the full path to the file associated with the specified key.
     *
     * @param key The key to the required file.
     * @return The full path to the file, or an empty string if there is no cache.
     */
    @Override
    public final String getFilePath(String key)
    {
        if (cache != null)
        {
            return cache.getFilePath(key);
        }

        return "";
    }

    /**
     * Gets the filename to the file associated with the specified key.
     *
     * @param key The key to the required file.
     * @return The filename, or an empty string if there is no cache.
     */
    @Override
    public final String getFileName(String key)
    {
        if (cache != null)
        {
            return cache.getFileName(key);
        }

        return "";
    }

    @Override
    public final String getCacheDirectory()
    {
        // Returns the current map's directory, or an empty string once the cache has been cleared
        // in onDestroy.
        if (cache != null)
        {
            return cache.getDirectory();
        }

        return "";
    }
    // endregion
}
