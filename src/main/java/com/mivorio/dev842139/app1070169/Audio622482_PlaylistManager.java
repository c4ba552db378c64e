/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * progress through a status value and local broadcasts. Each step calls setStatus, which stores
 * the status in a field and in a private SharedPreferences file, so other components can read it
 * through the static getStatus helpers. LOAD reads a saved file and can reject it by age. EXPAND
 * rebuilds the current playlist with tracks taken from four string-array resources and can save it
 * afterwards. SAVE writes the current playlist. The loaded or expanded playlist is held in a
 * static field that callers share. CANCEL is caught in onStartCommand on the main thread, so it
 * can flag running work before later intents reach onHandleIntent.
 */
package com.mivorio.dev842139.app1070169;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622482_PlaylistManager extends IntentService {
    /**
     * Shared across the process. It is replaced after a successful LOAD or EXPAND, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and builder on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the last status written by setStatus; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class.
     */
    private volatile boolean cancelled = false;

    public Audio622482_PlaylistManager() {
        super("Audio622482_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
     * the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.LOAD", null, context, Audio622482_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null without changing the status when the loader reports it was cancelled or failed,
     * so the status stays LOADING in that case.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is read before loading, so the file's age is measured from when the
                // request started.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return null;
                }
                long savedAt = this.playlistLoader.timestamp;
                // Example: a file saved 1000 ms earlier with a limit of 86400000 ms passes. A
                // negative age means the timestamp is in the future and is treated as stale.
                long age = currentTimeMillis - savedAt;
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = this.playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always written from
     * an enum name by putStatus, which is what lets valueOf read it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED; an IOException gives ERROR_SAVING and an ERROR
     * broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean valid = false;
        if (!(playlist == null || fileName == null || "".equals(fileName))) {
            valid = true;
        }
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the stored preference are updated together, so broadcasts and outside readers
     * see the same value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled, except while the status is SAVING.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancels the builder only when it is pending or running.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved file older than 24 hours is treated as stale.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation can come from the flag or from the loader or builder itself,
                // because CANCEL may arrive while loadPlaylist is running; any of these wins over
                // a result.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    notLoadedIntent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", fileName);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field of the same name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // The caller must supply all four array ids; the default 0 names no resource.
                int filesResId = intent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME");
                // A null file name passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes its id and title from the current playlist, and
                        // the next lines copy over artist, year, album and image before the
                        // resource tracks are added.
                        this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = this.playlistExpander;
                            expander.artist = currentPlaylist.artist;
                            expander.year = currentPlaylist.year;
                            expander.album = currentPlaylist.album;
                            expander.image = currentPlaylist.image;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancelling the builder wins over any playlist it returned.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set after AudioService is notified and before the broadcast, so receivers
                    // read the expanded playlist.
                    Audio622482_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        // Saving runs only after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then SAVED or ERROR.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist is rejected inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets CANCEL reach a load
        // or expansion that is already running. The intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && "com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before the calling
                // step goes on to broadcast.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is always added; the file name and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1070169.Audio622482.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
