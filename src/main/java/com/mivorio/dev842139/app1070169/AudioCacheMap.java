package com.mivorio.dev842139.app1070169;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of AudioCacheService: one CacheItem per URI, kept in a cache file by
 * AudioCacheSaver and read back by AudioCacheLoader. Every method locks the map, so the services'
 * worker threads and the screens' background tasks can share it. Entries keep only the file name;
 * the download directory is set once from a context by init, because the service creates its
 * first map in its constructor, before it has one.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static volatile String directory = "";

    interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    transient volatile DeleteCallback deleteListener;
    transient volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Beyond this many entries the oldest entry is dropped and its file deleted.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteCallback listener)
    {
        this.size = size;
        deleteListener = listener;
    }

    static void init(Context context)
    {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    static AudioCacheMap load(File file) throws IOException
    {
        FileInputStream stream = new FileInputStream(file);
        try
        {
            return (AudioCacheMap) new ObjectInputStream(stream).readObject();
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Writes a temporary file first, so a failed save leaves the previous file intact.
     */
    final void save(File file) throws IOException
    {
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(temp));
        try
        {
            stream.writeObject(this);
        }
        finally
        {
            stream.close();
        }

        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    private synchronized void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.defaultWriteObject();
    }

    /**
     * Entries of other replace those of this map under the same key.
     */
    final void mergeFrom(AudioCacheMap other)
    {
        LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                entries.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    final synchronized boolean isDownloading(String key)
    {
        CacheItem item = items.get(key);
        return item != null && (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING);
    }

    final synchronized void setStatus(String key, CacheItem.CacheState status)
    {
        changeStatus(key, entry(key), status);
    }

    final synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    final synchronized void setCompleted(String key, boolean completed)
    {
        entry(key).completed = completed;
    }

    final synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    /**
     * The screens pass an entry's file name rather than its key, so a name without an entry is
     * resolved in the directory as well.
     */
    final synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        if (name == null || name.length() == 0)
        {
            return "";
        }

        return new File(getDirectory(), name).getPath();
    }

    final synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    final String getDirectory()
    {
        return directory;
    }

    /**
     * Example: "http://host/a/song.mp3?x=1" gives "<directory>/<hash of the URI>_song.mp3", so two
     * URIs ending in the same name get different files.
     */
    final String generatePath(String uri)
    {
        String name = uri;
        int end = name.indexOf('?');
        if (end < 0)
        {
            end = name.indexOf('#');
        }
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    final synchronized void setPath(String uri, String path)
    {
        entry(uri).fileName = new File(path).getName();
    }

    final synchronized void setProgress(String key, int value)
    {
        entry(key).progress = value;
    }

    final synchronized void updateProgress(String key, int progress, CacheItem.CacheState status)
    {
        CacheItem item = entry(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * Returns a copy, or an empty item for an unknown key.
     */
    final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    private void changeStatus(String key, CacheItem item, CacheItem.CacheState status)
    {
        if (item.state != status)
        {
            item.state = status;

            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }

        return item;
    }

    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();

            String name = eldest.getValue().fileName;
            if (name != null && name.length() > 0)
            {
                File file = new File(getDirectory(), name);
                if (file.exists())
                {
                    boolean deleted = file.delete();

                    DeleteCallback listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
