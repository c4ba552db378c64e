/*
 * onStartCommand records each requested URI in the downloads map and queues a task on a single
 * worker thread, so downloads run one after another in request order. On the worker, download
 * reads the body into TO_PATH plus ".part" and renames it to TO_PATH only once it is whole. A
 * CANCEL runs on the main thread and only flips the URI's map flag, which download polls before it
 * starts and after every read. When a task ends, its entry is removed, and the service stops
 * itself once the map is empty.
 */
package com.mivorio.dev842139.app1070169;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL
 * request is handled at once, so it reaches a download that is already running.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.mivorio.dev842139.app1070169.";

    private ExecutorService executor;
    /**
     * URIs queued or downloading, with true once a CANCEL asked for them to stop.
     */
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();
    /**
     * Written on the main thread and read by the worker in stopIfIdle, hence volatile.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        lastStartId = startId;

        // Both actions name the URI the same way, so it is read before the action is checked.
        final String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // A null URI, one never queued, or one already finished gets CANCELLED at once.
            if (fromUri != null && downloads.containsKey(fromUri))
            {
                // The worker notices the flag at its next isCancelled check.
                downloads.put(fromUri, true);
            }
            else
            {
                // Nothing runs for the URI, so the caller learns at once that it is stopped.
                broadcast(intent, "CANCELLED");
                stopIfIdle();
            }
        }
        else if (fromUri != null)
        {
            // The entry is made before the task is queued, so a CANCEL for a download still
            // waiting in the queue finds it.
            downloads.put(fromUri, false);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    // Removed after download returns, whatever download broadcast.
                    downloads.remove(fromUri);
                    stopIfIdle();
                }
            });
        }

        // The service is not restarted after its process is killed unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Queued tasks never run, so their URIs get no final broadcast.
        executor.shutdownNow();

        super.onDestroy();
    }

    private void stopIfIdle()
    {
        if (downloads.isEmpty())
        {
            // stopSelf(int) stops only when the id belongs to the latest start, so a request that
            // arrived meanwhile keeps the service alive.
            stopSelf(lastStartId);
        }
    }

    private boolean isCancelled(String fromUri)
    {
        // A URI with no entry reads as not cancelled.
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    private void download(Intent request)
    {
        String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        File target = new File(toPath);

        if (isCancelled(fromUri))
        {
            broadcast(request, "CANCELLED");
            // The download was cancelled while queued, so no connection is opened.
            return;
        }

        // An existing file is kept unless OVERWRITE is set; it was completed by an earlier
        // download, because a download only reaches TO_PATH once it is whole.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
        {
            sendDownloaded(request);
            return;
        }

        broadcast(request, "DOWNLOADING");

        // Writing elsewhere keeps a partial file from ever sitting at TO_PATH.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // For example, a 404 sends ERROR with "<uri>: HTTP 404". The return still passes
            // through the finally that disconnects.
            if (responseCode < 200 || responseCode >= 300)
            {
                sendError(request, fromUri + ": HTTP " + responseCode);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null)
            {
                // "Text/HTML; charset=UTF-8" becomes "text/html", so entries in the list match
                // only if they are lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType))
                {
                    sendError(request, fromUri + ": " + mimeType);
                    return;
                }
            }

            // This is -1 when the server sends no length; progress broadcasts then carry -1 as the
            // total.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk report at once; after that, PROGRESS goes out at
            // most every 500 ms.
            long lastProgressTime = 0;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1)
                {
                    // Checked before writing, so a cancelled chunk is dropped; the .part file is
                    // deleted below.
                    if (isCancelled(fromUri))
                    {
                        break;
                    }

                    output.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500)
                    {
                        lastProgressTime = now;
                        sendProgress(request, bytes, totalBytes);
                    }
                }
            }
            finally
            {
                output.close();
                input.close();
            }

            if (isCancelled(fromUri))
            {
                temp.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            // With an unknown length the total is the byte count: for example, 12000 bytes gives
            // PROGRESS 12000 of 12000.
            sendProgress(request, bytes, (totalBytes < 0) ? bytes : totalBytes);

            // Only reached with OVERWRITE or with a file that appeared meanwhile; deleting it
            // first leaves renameTo a free target.
            if (target.exists())
            {
                target.delete();
            }
            if (!temp.renameTo(target))
            {
                temp.delete();
                sendError(request, fromUri + ": unable to write " + toPath);
                return;
            }

            sendDownloaded(request);
        }
        catch (IOException | RuntimeException e)
        {
            temp.delete();
            sendError(request, fromUri + ": " + e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, by which
     * AudioCacheService routes it to its cache file.
     */
    private Intent createBroadcast(Intent request, String name)
    {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        broadcast.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void broadcast(Intent request, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
    }

    private void sendProgress(Intent request, long bytes, long totalBytes)
    {
        Intent broadcast = createBroadcast(request, "PROGRESS");
        broadcast.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendDownloaded(Intent request)
    {
        Intent broadcast = createBroadcast(request, "DOWNLOADED");
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The PendingIntent is passed on only when the request carried one.
        PendingIntent autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
        {
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message)
    {
        Intent broadcast = createBroadcast(request, "ERROR");
        // The message starts with FROM_URI, followed by the HTTP status, MIME type, target path or
        // exception.
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
