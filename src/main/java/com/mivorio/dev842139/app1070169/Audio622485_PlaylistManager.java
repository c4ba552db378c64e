/*
 * Loads, expands and saves one playlist held in a static field, with each request handled as an
 * intent on the service's worker thread. Each outcome is recorded with setStatus, which writes
 * both the volatile status field and SharedPreferences, and is then announced as a local broadcast
 * that reads that field. Expand and save work on currentPlaylist, so a load, or a call to
 * setCurrentPlaylist, must come first. Cancel intents are caught in onStartCommand on the main
 * thread, so they can interrupt the loader or builder that the worker is using.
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

/**
 * IntentService running load, expand and save intents one at a time on its worker thread; the
 * status is mirrored to SharedPreferences so other components can read it with getStatus.
 */
public class Audio622485_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Once true it is never reset for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or for a save, so a cancel or onDestroy
     * acts on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts copy this field into EXTRA_STATUS, so each one reports the status set just before
     * it was sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance between requests.
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1070169.PlaylistManager.extra.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Load a playlist from a file
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Expand a previously loaded playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast Action: Playlist was loaded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Playlist expanded
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast Action: Playlist could not be loaded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio622485_PlaylistManager() {
        super("Audio622485_PlaylistManager");
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 makes loadPlaylist skip the freshness check, so a file that loads is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio622485_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf needs the stored text to be an
     * exact constant name; putStatus stores value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the persisted value rather than the instance field, so callers outside the service can
     * check it while the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked CANCELLED. Otherwise a pending or
        // running loader is flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order the
     * intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // 24 hours
                Playlist playlist = null;
                // A null or empty filename goes straight to ERROR_LOADING and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns. A cancel from onStartCommand during the load
                    // turns the result into CANCELLED_LOADING and an error broadcast, instead of a
                    // loaded or not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist means the file was missing, stale, failed or cancelled, or
                    // an IOException occurred; the status set in loadPlaylist tells which.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so later replacements of currentPlaylist do not
                // affect this expand.
                final Playlist playlist = currentPlaylist;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                String saveAfterExpandingFilename = "";

                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the boolean extra set to true and a
                    // filename that is not the empty string.
                    final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The builder takes the current playlist's id and title, and its four
                            // track arrays are copied in before addTracks receives the arrays read
                            // from resources.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                // Each res-id extra defaults to 0. Resources.getStringArray throws
                                // Resources.NotFoundException for 0 or for any id that is not a
                                // string-array resource, and that exception is not caught here.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);

                                expander.files = playlist.files; // prefill with existing data
                                expander.titles = playlist.titles; // prefill with existing data
                                expander.descriptions = playlist.descriptions; // prefill with existing data
                                expander.trackTypes = playlist.trackTypes; // prefill with existing data

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // The builder can be cancelled by onStartCommand or onDestroy while addTracks
                    // or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // On success the status becomes EXPANDED. AudioService is notified before the
                    // broadcast, and an optional save then moves the status to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know that the playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here also covers the case
                // where savePlaylist rejects its input and goes directly to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super and
     * later reaches onHandleIntent, which ignores it. stopSelf asks the system to stop the
     * service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader and stores it in the loader field, so a cancel during the
     * save reaches it. A null playlist, or a null or empty filename, gives ERROR_SAVING; a null
     * filename is then left out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Error broadcasts use the same extra keys as the success broadcasts, so receivers read the
     * filename and playlist id the same way for both.
     */
    private static final String EXTRA_FOR_ERROR_FILENAME;
    private static final String EXTRA_FOR_ERROR_PLAYLIST_ID;
    
    static {
    	EXTRA_FOR_ERROR_FILENAME = EXTRA_FILENAME;
    	EXTRA_FOR_ERROR_PLAYLIST_ID = EXTRA_PLAYLIST_ID;
    }

    /**
     * Callers set the failure status before calling this, so EXTRA_STATUS tells receivers which
     * step failed or was cancelled. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /**
         * Current status of the manager
         */
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FOR_ERROR_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_FOR_ERROR_PLAYLIST_ID, playlistId);        	
        }
        broadcastManager.sendBroadcast(intent);
    
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist sees
     * the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /**
         * Playlist has been expanded
         */
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with an expand, currentPlaylist is replaced before the broadcast so receivers can fetch
     * the new playlist right away.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /**
         * Playlist has been loaded
         */
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the filename is sent; receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
        // the loader failed or was cancelled during load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is updated first, so a broadcast sent from another thread reads the new value even
     * while the preference write is still running.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }


    /**
     * Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns the playlist only when it is
     * FRESH. If the loader reports that it was cancelled or failed, the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Age is measured from before load; e.g. start 1,000,000 ms and timestamp
            // 900,000 ms gives an age of 100,000 ms, within a 24-hour limit.
            final long timeLoadingStarted = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = timeLoadingStarted - loader.timestamp;
                    // A negative age (timestamp later than the start) is treated as stale
                    // unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
