package com.mivorio.dev842139.app1070169;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the name of the downloaded file inside the map's
 * directory, so AudioCacheMap.getFilePath resolves it to a full path.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    boolean completed;
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress;

    CacheItem()
    {
    }

    CacheItem(CacheItem item)
    {
        completed = item.completed;
        fileName = item.fileName;
        state = item.state;
        progress = item.progress;
    }

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
