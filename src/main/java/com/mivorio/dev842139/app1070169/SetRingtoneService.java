/*
 * onHandleIntent reads the item, type and folder extras, opens the sound through openSound and
 * passes the stream to store, which returns the media store URI that becomes the default. store
 * gets its target folder from getSharedFolder, looks for an existing entry with find and moves the
 * bytes with copy, which closes both streams. Every outcome ends in exactly one local broadcast,
 * success or error, sent after all the work.
 */
package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an item's sound as the ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_* value). The sound (an asset at folder + "/" + uri, or a file) is copied to
 * the shared Ringtones, Notifications or Alarms folder and registered with the media store (from
 * Android 10 on, the media store itself writes the shared file), then made the default through
 * RingtoneManager. The result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1070169.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // done turns true only after setActualDefaultRingtoneUri returns, so a missing intent,
        // item or uri, a null store result or a caught IOException or RuntimeException all lead to
        // BROADCAST_ERROR.
        boolean done = false;
        try {
            AudioItem item = (intent != null) ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
            if (item != null && item.uri != null) {
                // A missing RINGTONE_TYPE extra falls back to TYPE_RINGTONE.
                int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
                // The stored file keeps only the last path segment of item.uri, so
                // "sounds/bell.mp3" is stored as "bell.mp3".
                Uri uri = store(openSound(item, folder), new File(item.uri).getName(), item.title, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Each category of an intent must be in a receiver's filter, so listeners must list
        // CATEGORY_DEFAULT to receive this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String fileName = item.uri;
            // A null or empty folder leaves the asset name unchanged; folder "ring" with uri
            // "bell.mp3" opens "ring/bell.mp3".
            if (folder != null && folder.length() > 0) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        Uri source = Uri.parse(item.uri);
        return new FileInputStream((source.getPath() != null) ? source.getPath() : item.uri);
    }

    /**
     * Writes the sound to the shared folder for its type and returns its media store entry. An
     * earlier entry for the same file is reused, so setting one sound twice leaves one entry.
     */
    private Uri store(InputStream in, String fileName, String title, int type) throws IOException {
        String folder = getSharedFolder(type);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // For the three known types exactly one flag is true; any other type sets all three false
        // while getSharedFolder still puts it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        OutputStream out;
        // From API 29 the entry is found by relative path plus display name and the media store
        // hands out the output stream; mode "wt" truncates, so a shorter sound replacing a longer
        // one leaves no old bytes behind.
        if (Build.VERSION.SDK_INT >= 29) {
            String relativePath = folder + "/";
            uri = find(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            if (uri != null) {
                resolver.update(uri, values, null, null);
            }
            else {
                uri = resolver.insert(table, values);
            }
            out = (uri != null) ? resolver.openOutputStream(uri, "wt") : null;
        }
        else {
            // Before API 29 the file is written directly and its entry is matched by the absolute
            // DATA path.
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                in.close();
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, fileName);
            out = new FileOutputStream(file);
            uri = find(table, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // Both failure paths close the input stream themselves, because copy, which would
        // otherwise close it, is never reached.
        if (out == null) {
            in.close();
            throw new IOException("No media store entry for " + fileName);
        }
        copy(in, out);
        // Before API 29 the entry is inserted or updated only once the copy has finished, so it
        // describes the complete file.
        if (Build.VERSION.SDK_INT < 29) {
            if (uri != null) {
                resolver.update(uri, values, null, null);
            }
            else {
                uri = resolver.insert(table, values);
            }
        }
        return uri;
    }

    private Uri find(Uri table, String selection, String... selectionArgs) {
        // Only _ID is read and the first matching row is used; a null cursor counts as no match.
        Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes in and then out even when a
     * read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }

    /**
     * Any value other than the notification and alarm types, unknown ones included, falls to the
     * Ringtones folder.
     */
    private static String getSharedFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
