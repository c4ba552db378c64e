/*
 * Declares what clients may ask of the audio download cache: starting, cancelling and deleting
 * downloads by URI, updating an entry's progress and state, and reading an entry's state, file
 * name and path.
 */
package com.mivorio.dev842139.app1070169;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this only when an entry's state really changes, while it holds the
         * map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void mergeAndDelete(String filename);

    void setCurrentFile(String filename);

    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    void setProgress(String key, int progress);

    void updateProgress(String key, int progress, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setCompleted(String key, boolean completed);

    CacheItem getItem(String key);

    boolean isDownloading(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
