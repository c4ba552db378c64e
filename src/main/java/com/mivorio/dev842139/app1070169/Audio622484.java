/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and a seek
 * bar. The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio622484_PlaylistManager service, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the three receivers, and onStop
 * saves, unbinds and unregisters them, so UI updates from broadcasts happen only between those two
 * calls. A per-track context menu can set a track as ringtone, notification or alarm sound after
 * the storage and write-settings permission steps, share it, show its metadata in managed dialogs,
 * or hand it to AudioCacheService. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the activity's playlist and the service's.
 */
package com.mivorio.dev842139.app1070169;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener that refreshList passes to AudioListAdapter, so row taps arrive in
 * onItemClick and onItemContextMenu.
 */
public class Audio622484 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills it on
     * every showDialog, and removeDialog discards it so the next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and hands every result to super.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Both values are stored as enum names with name() and parsed back with valueOf in
     * getSavedShuffleMode and getSavedRepeatMode.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Context menu groups; groups 1-3 also serve as permission request codes.
    private static final int MENU_RINGTONE_INDEX = 1;
    private static final int MENU_NOTIFICATION_SOUND_INDEX = 2;
    private static final int MENU_ALARM_SOUND_INDEX = 3;
    /**
     * Groups from 4 up have no permission step and are handled only in onContextItemSelected;
     * onItemContextMenu adds items only for the track-info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_SHARE_INDEX = 4;
    private static final int MENU_TRACK_INFO_INDEX = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_INDEX = 11;
    private static final int MENU_DOWNLOAD_FOR_OFFLINE_INDEX = 12;
    private static final int MENU_CANCEL_DOWNLOAD_INDEX = 13;
    private static final int MENU_PLAY_FROM_START_INDEX = 14;
    private static final int MENU_PLAY_TRACK_INDEX = 15;
    private static final int MENU_PAUSE_INDEX = 16;
    private static final int MENU_STOP_INDEX = 17;
    private static final int MENU_RESET_POSITION_INDEX = 18;
    private static final int MENU_DELETE_FROM_CACHE_INDEX = 19;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; until a connection
     * arrives it is null, so nearly every control path checks it before sending an intent.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the cache actions in onContextItemSelected fall
     * back to start intents for AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; its doInBackground checks isCancelled on each item so the
     * cancel stops the loop early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated content of the track-info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the description scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description scroller, captured in onSaveInstanceState and applied in
     * onPrepareDialog through a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track-info dialog rows; they survive recreation under the TrackInfo*
     * bundle keys so a reshown dialog can be refilled without loading again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read by onPrepareDialog to start the load, and saved as a parcelable so a recreated activity
     * reloads with age 0.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata loader; every loader callback reports isCancelled as true once this is
     * null, so setting it to null is how a load is abandoned.
     */
    MetadataLoader trackInfoTask;
    /**
     * Uri of the last live stream whose metadata load failed as MALFORMED or BAD_RESPONSE;
     * isNewBadHtml returns false for it so no second request is made.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * Decides the whole load path: when true the list comes from the PlaylistManager (load,
     * expand, save in onStop, reload in onRestart); when false onCreate builds it from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next successful refreshList or service connection starts track 0 and clears
     * it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null whenever onCreateOptionsMenu removed it or the menu does not
     * exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is there. Saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; the OK button and cancel clear
     * it, and onCreate loads the playlist with age 0 when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor, which can itself
     * return -1 when the theme sets no primary color.
     */
    int themeColor = -1;

    private static boolean enabled = true;

    /**
     * Shared across instances because it is static; isParentReachable asks it whether the current
     * theme is the material one.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Pending sound action carried across permission dialogs and the settings screen: the type is
     * a menu group (1 to 3) and the index a list position, both -1 when nothing is pending.
     */
    private int permissionSoundType = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list the screen shows; it can be replaced by the service's own instance in
     * onServiceConnected or by the PlaylistManager's instance when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    private AudioCacheApi backgroundTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle; several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * One Toast is kept and reused by showToast, so a new message changes the text of the same
     * toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * ARGB colors with alpha 0xDF until applyThemeColors replaces them; defaultIconColor tints the
     * buttons, texts and the on states of shuffle and repeat, activeIconColor the off states.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; bindPending covers the gap between
     * bindService and that callback so onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the creation of the context-menu items and their handling in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean cacheBound;
    /**
     * Flipped on each blinker run so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the UI thread; metadata callbacks use it to
     * dismiss and show dialogs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Makes the current-time label blink while playback is paused; it is started for the Paused
     * state and stopped by resetBlink, which also forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so the blinker may run before
            // it exists.
            if (currentTimeView != null) {
                // The flag is read before it is flipped, so a run with blinkVisible false hides
                // the label and the next run shows it.
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one track: the title, then album, artist and year in parentheses
     * separated by commas, then the uri, all passed through the listening_to format. Example:
     * title "Song", no album, artist "Ann", year "1999", uri "a.mp3" gives "Song (Ann, 1999)
     * a.mp3" inside the listening_to text.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                desc = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; empty ones are skipped without leaving a stray comma.
                if (haveAlbum || haveArtist || haveYear) {
                    desc = desc + " (";
                    if (haveAlbum) {
                        desc = desc + album;
                        if (haveArtist) {
                            desc = desc + ", " + artist;
                        }
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        desc = desc + artist;
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }
                // With a title present the uri is appended after a space.
                if (item.hasUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            }
            else {
                // Without a title the description is just the uri, with no parentheses; a null
                // item or an empty uri leaves an empty description.
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        desc = item.uri;
                    }
                }
            }
        }
        // The result always goes through the listening_to format, so it is formatted even when
        // desc is empty.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Remembers the pending type and index, then sets the sound at once when storage write
     * permission is already granted. Otherwise it asks for the permission, first through an
     * explanation dialog when the platform says a rationale should be shown, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionSoundType = type;
        permissionItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The switch maps a menu group to a RingtoneManager type; any other type value sets
            // nothing but still clears the pending fields below.
            switch (type) {
                case MENU_RINGTONE_INDEX:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND_INDEX:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND_INDEX:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this path finished synchronously; on the request paths
            // onRequestPermissionsResult clears them instead.
            permissionSoundType = -1;
            permissionItemIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu group, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio622484.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the explanation drops the
                                        // pending action so a later result cannot reuse it.
                                        permissionSoundType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        permissionSoundType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionSoundType = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else {
                // Same request-code rule as in the dialog path: the code is the menu group 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the largest
     * acceptable age in milliseconds; onCreate passes 0 when track info is involved, otherwise 24
     * * 60 * 60 * 1000 = 86,400,000 ms, one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.action.LOAD", null, this, Audio622484_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622484_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and shows the info dialog. The loader is
     * released first, and the dialog work is posted to the handler so it runs on the UI thread
     * whichever thread called.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // ShoutcastInfo.none() is compared by identity and stands for "no Shoutcast
                    // data", which shows the plain title.
                    if (info == null || info == ShoutcastInfo.none()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String NEWLINE = System.getProperty("line.separator");
                        // Example: title "Radio" and stream name "Jazz" give "Radio", a blank
                        // line, then "Jazz"; an empty stream name keeps the plain title.
                        trackInfoTitle = (info.getStreamName().length() > 0) ?  (item.title + NEWLINE + NEWLINE + info.getStreamName()) : item.title;
                        // The text is five lines joined by the platform line separator: online
                        // status, current/unique listeners, peak, maximum and bitrate.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blank for live streams, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The activity's list and the service's list can be separate objects, so both get the mode.
     * sameInstanceAs spares a service list that is this very object from being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The activity's list is changed and shuffled first; the service's list is handled
        // separately below.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playingPlaylist.sameInstanceAs(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        // After both lists are updated, the icon, the stored preference and the optional toast
        // follow.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the saved mode is in place before
                // getEffectiveShuffleMode next reads it.
                editor.commit();
            }
        }
        // The parameter named toast shadows the field here and holds the message text; a null or
        // empty text shows nothing, as for the options-menu calls.
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Picks the drawable and tint for the repeat indicator: OFF uses the plain icon with
     * activeIconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both with
     * defaultIconColor. A missing view makes it do nothing.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the activity's list, then
     * updates the icon, stores the mode name and shows the optional toast; unlike shuffle, no list
     * reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Both buttons share one click listener, so the listener switches on which button was pressed;
     * the cancel listener covers back presses and taps outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
     * service is on this activity's playlist, play in every other case. Both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, and
     * while lastBadHtml is null any non-null uri gives true.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every position and duration label goes through TimeFormatter, so the unit it expects matches
     * what the service reports.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Called only when canWriteSettings is false, which happens from API 23 on, where
     * write-settings access is granted only on the system settings screen. Choosing OK opens that
     * screen for this package, and onActivityResult continues with the saved type and index.
     */
    private void requestWriteSettingsThenSet(int soundType, int itemIndex) {
        permissionSoundType = soundType;
        permissionItemIndex = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1070169"));
                                // The result comes back with REQUEST_CODE_WRITE_SETTINGS, which
                                // onActivityResult uses to resume the pending action.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionSoundType = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionSoundType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionSoundType = -1;
                        permissionItemIndex = -1;
                    }
                });
    }


    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Derives the two icon colors and tints every control with them. A themeColor of -1 means take
     * the text color of the toolbar theme, leaving defaultIconColor unchanged when there is no
     * such theme; activeIconColor is then the toolbar theme's active color, falling back to the
     * default. onCreate calls it with -1 and onToolbarSwatchReady with the body text color.
     */
    private void applyThemeColors(int themeColor) {
        int themeId;
        if (themeColor == -1) {
            themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Only defaultIconColor carries this value forward; the reassigned parameter is
                // not read again.
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                defaultIconColor = themeColor;
            }
        }
        else {
            defaultIconColor = themeColor;
        }
        // Starts from the default so activeIconColor has a value even when no toolbar theme
        // exists.
        activeIconColor = defaultIconColor;
        themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeId), defaultIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the position is
     * valid, the track is not a live stream, and for ringtones that the device has telephony, and
     * shows a toast for the first check that fails. On success SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.trackType.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background task that reconciles the cache state of each playlist item with the files on disk
     * and with the service's playback, then repaints the list when anything changed. The activity
     * field must be set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio622484 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags come from NetworkUtils: keepDownloads decides whether finished
                // downloads stay marked, clearWaiting whether queued items are handed to
                // downloadFile.
                boolean keepDownloads = NetworkUtils.isWifi();
                boolean clearWaiting = NetworkUtils.isMetered();
                boolean playlistIsPlaying = false;
                if (activity.audioService != null) {
                    // When another list is playing, the empty item stands in for the playing one
                    // so isSameTrack matches no row.
                    playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (playlistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked on every item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            // Only uris the cache service tracks are reconciled; other items skip
                            // straight to the playback check below.
                            if (activity.audioCacheService.isDownloading(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry loses its completed flag when keepDownloads is
                                // false, its file name is blank, or the file is missing on disk.
                                if (cacheItem.completed) {
                                    if (!keepDownloads || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepDownloads || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With clearWaiting set, a QUEUED remote non-live item is passed
                                // to downloadFile.
                                if (clearWaiting && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing track's state is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (playlistIsPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloading(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (!keepDownloads || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepDownloads || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

            }
            // The result is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Looks the view up once and keeps it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current, hands the playlist to the service and sends a PLAY action
     * with the track index; recyclerView must already be set by onCreate. When the service is not
     * bound yet, the same intent is used to bind, and the seek bar is refreshed once the
     * connection arrives.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The service is reset before each explicit play so it starts from the given index
                // without auto-playing on its own.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the view makes the next updateSeekBar rewrite the title from the
                // service, because that method refreshes the title whenever titleView is null.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event": the lowercased "Audio" plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getSoundTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Connection to the playback service: on connect it takes the service from the ServiceBinder,
     * refreshes the seek bar, reconciles playlists and plays any pending auto-play track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            // A track already paused on this playlist starts blinking here, since the Paused
            // broadcast may have arrived before this activity was connected.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs this one, the activity
                // adopts the service's instance and points the adapter at it, so both share one
                // object; with an empty or absent service list, the service gets the activity's
                // list; with a different non-empty list, neither changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs after reconciliation so playTrackAt hands over the right list;
                // autoPlayTrack takes priority over refreshPending and both are consumed.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are redrawn from the effective modes, which prefer the stored preferences over
            // either list.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to the shared cache file and the activity-specific
     * file name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622484_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference to the cache task is dropped along with the binding.
            cacheBound = false;
            backgroundTask = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622484_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity is reachable only when themeHelper reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The layout must contain the recycler view, since onCreate uses it without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check only
     * applies from API 23 on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Inflates the options menu, then either pins the share item to the action bar with its icon
     * or removes it, and keeps the refresh item only when needRefreshAction is set. A refresh
     * animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh action view when the item exists; otherwise the request is kept in
     * progressWhenReady. Example: onCreate calls this before the menu exists, so progressWhenReady
     * becomes true and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Compares the playlists only, not the playback state, so callers pair it with isPlaying or
     * the service state when they need to know whether sound is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * With this playlist in the service it is enabled, sized to the duration and positioned, with
     * -1 from the service shown as 0:00; while playing it schedules progressUpdater one second
     * later. Otherwise it is disabled and reset, the title shows no_track, and the list is
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when no title view is cached, no
                    // status was ever set, or it still shows no_track, so a real message already
                    // on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String time = "";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = formatTime(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? formatTime(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; it reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time label follows the drag even when another list is playing, but a
                        // seek is sent only for this list.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String time = formatTime(progress);
                            setCurrentTimeText(time);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView is assumed set, since onCreate assigns it before onStart can call
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The current playlist is handed to the manager through its static setter before the SAVE
     * intent starts the service, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.action.SAVE", null, this, Audio622484_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622484_playlist.json");
		Audio622484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts once the time label has been looked up; making it visible undoes a blink that
     * stopped while the label was hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time label to the service's position and reschedules itself one
     * second later while the service keeps playing, so the loop ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Resumes a pending sound action after the write-settings screen: when writing is now allowed
     * it goes through setSoundWithPermission, which still checks the storage permission; otherwise
     * the pending action is dropped. super still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionSoundType != -1 && permissionItemIndex != -1) {
                    setSoundWithPermission(permissionSoundType, permissionItemIndex);
                }
            }
            else {
                permissionSoundType = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int id = sender.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio622484.this, audioService.getClass());
                    // Playback starts at the list's current index, or 0 when there is no list,
                    // with player type 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio622484.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio622484.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying being true guarantees audioService is non-null here.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio622484.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio622484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio622484.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio622484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * position, then may start playback. Auto-play happens only when the service is stopped, or
     * paused on a different list; for example, a track paused on this same list is left paused.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622484));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListState();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and a different list.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play track, track 0 is played only when refreshPending is set.
                if (!refreshPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            // refreshPending is cleared only when both playlist and service exist; otherwise it
            // stays set for onServiceConnected.
            refreshPending = false;
        }
    }

    /**
     * A private preferences file shared by the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app1070169.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as OFF; a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException. It returns null only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored mode wins; the playlist, then the service, then SEQUENTIAL are used only when the
     * saved value is null. A missing key therefore gives SEQUENTIAL, not the playlist's own mode.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getEffectiveShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode () {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are added with the list position as item id and the action as group id (see
        // onItemContextMenu). So the id is a track index, and 0 is a valid one. -1 is passed
        // to the superclass unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_RINGTONE_INDEX:
                // Each sound group first needs write-settings access and then the storage
                // permission; both are checked again when the action resumes.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_RINGTONE_INDEX, position);
                    }
                    else {
                        requestWriteSettingsThenSet(MENU_RINGTONE_INDEX, position);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND_INDEX:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_NOTIFICATION_SOUND_INDEX, position);
                    }
                    else {
                        requestWriteSettingsThenSet(MENU_NOTIFICATION_SOUND_INDEX, position);
                    }
                }
                break;
            case MENU_ALARM_SOUND_INDEX:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ALARM_SOUND_INDEX, position);
                    }
                    else {
                        requestWriteSettingsThenSet(MENU_ALARM_SOUND_INDEX, position);
                    }
                }
                break;
            case MENU_SHARE_INDEX:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            // When the description is empty, the share text names the app instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeColor));
                            }
                            // The text is sent to any app that accepts plain-text ACTION_SEND.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_TRACK_INFO_INDEX:
                // Only pendingTrack is set here; showDialog makes onPrepareDialog start the
                // matching metadata loader.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_RESET_POSITION_INDEX:
                resetTrackPosition(position);
                break;
            case MENU_PAUSE_INDEX:
                // Pause and stop apply only when this list is the service's and the position is
                // playable; the intents carry no index, so they act on whatever the service is
                // playing.
                if (this.playlist != null && this.audioService != null) {
                    boolean validItem = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        validItem = true;
                    }
                    if (validItem) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio622484.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP_INDEX:
                if (this.playlist != null && this.audioService != null) {
                    boolean validItem = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        validItem = true;
                    }
                    if (validItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio622484.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Both play entries behave the same way.
            case MENU_PLAY_FROM_START_INDEX:
            case MENU_PLAY_TRACK_INDEX:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MENU_DOWNLOAD_AND_PLAY_INDEX:
                // Only remote, non-live tracks can be downloaded; others are ignored without a
                // toast.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
                            boolean scheduled = false;
                            // Each PendingIntent gets a fresh request code from IdGenerator so it
                            // is not matched with an earlier one built from an equal intent.
                            int playReqCode = IdGenerator.next();
                            Playlist autoPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app1070169.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
                            if (autoPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_ID", autoPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_MANAGER_PREFIX", Audio622484_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.TITLE", title);
                            }
                            // The load intent, wrapped as a PendingIntent, lets the play request
                            // reload the saved playlist file.
                            Intent loadIntent = Audio622484_PlaylistManager.createLoadIntent(this, "Audio622484_playlist.json");
                            int loadReqCode = IdGenerator.next();
                            PendingIntent loadPi = PendingIntent.getService(this, loadReqCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_LOAD_INTENT", loadPi);

                            PendingIntent playPi = PendingIntent.getService(this, playReqCode, playIntent, 0);
                            if (playPi != null) {
                                // The play PendingIntent is passed as the download's autoplay
                                // intent, either directly to the bound cache service or in the
                                // extras of a DOWNLOAD start intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true, playPi);
                                    scheduled = true;
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT", playPi);
                                    startService(intent);
                                    scheduled = true;
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            if (scheduled) {
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case MENU_DELETE_FROM_CACHE_INDEX:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deleting goes through a DELETE start intent when the cache service is
                        // not bound, and through a direct call otherwise.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD_INDEX:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case MENU_DOWNLOAD_FOR_OFFLINE_INDEX:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.trackType.isLive()) {
                            // Same direct-or-intent choice as for delete, with AUTOPLAY false so
                            // the download just stays in the cache.
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                this.audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                }
                break;

            // Unknown groups go to super; every handled group returns true even when its checks
            // stopped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Rewinds a track. When this list is the service's and the position is playable, the service
     * seeks to 0, which acts on its current track, and the cached progress for the position's uri
     * is cleared. Otherwise only the cached progress is cleared, which needs the bound cache
     * service. The rows are redrawn only when something was done.
     */
    private void resetTrackPosition(int position) {
        if (this.playlist != null && this.audioService != null) {
            boolean validItem = false;
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(this.playlist.getUri(position), 0);
                }
                validItem = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setProgress(this.playlist.getUri(position), 0);
                validItem = true;
            }
            if (validItem) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the screen: it inflates the controls, wires the buttons, prepares the list, restores
     * the saved state, then chooses how the playlist is obtained and applies the theme colors.
     * Views are looked up only after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622484_activity_title);

        // The controls come from a ViewStub; with NO_ID as the inflated id the inflated view keeps
        // the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause, previous, next, shuffle and repeat are wired to onClick here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used with no null check here and in several later
        // methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // The only effect of trackInfoPending is the shorter load age below.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown at once, before any service connection refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent gotIntent = this.getIntent();
        if (gotIntent != null) {
            autoPlayTrack = gotIntent.getIntExtra("AutoPlayTrack", -1);
            gotIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no new request is made; its result
        // broadcast fills the list later.
        boolean isLoadingOrExpanding = Audio622484_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622484_track_types, R.array.Audio622484_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that was showing or pending forces age 0; otherwise a saved
                // file up to one day old is accepted.
                loadPlaylistFile(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // same key, modes and id that expandPlaylist uses, and shown with refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio622484" + "/" + "playlist_1";
                builder = builder.withResources(this, R.array.Audio622484_track_files, R.array.Audio622484_track_titles, R.array.Audio622484_track_descriptions, R.array.Audio622484_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Fresh launches work out expandability again; a restored instance keeps the flags
            // from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622484_track_types, R.array.Audio622484_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown while an expand is still running.
            if (Audio622484_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady may later override
        // it with a body text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
    }

    /**
     * A title color of -1 leaves the control background unchanged; the body color is passed on,
     * and -1 there means the toolbar theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Every item uses the list position as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid position or a missing playlist leaves the menu
     * empty. The ringtone item needs telephony, matching the check in setSound.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO_INDEX, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu) {
                    if (hasTelephony()) {
                        menu.add(MENU_RINGTONE_INDEX, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(MENU_NOTIFICATION_SOUND_INDEX, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(MENU_ALARM_SOUND_INDEX, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(MENU_SHARE_INDEX, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters all receivers. Cached views are dropped so
     * the next start looks them up again, and the spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622484_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // bindPending is cleared too so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Builds the managed dialogs once per id; their contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alert;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader; clearing trackInfoTask also
                // makes the callback report itself cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For DIALOG_TRACK_INFO it fills each row from the trackInfo fields and shows a row's heading,
     * divider and text only when its text is non-empty, else sets all three to GONE. For
     * DIALOG_GETTING_TRACK_INFO it starts the loader that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    // An empty or null title falls back to the track_has_no_title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog's layout, when the scroll
                        // range exists.
                        final ScrollView descriptionScroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroller != null) {
                            descriptionScroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    descriptionScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // With no pending track the progress dialog is removed again; the removal is
                // posted so it runs after showDialog has finished.
                if (this.pendingTrack == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = this.pendingTrack;
                // Live streams ask for Shoutcast data unless their uri is the last one that
                // failed; for that uri the plain title is shown through ShoutcastInfo.none().
                if (item.trackType.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrack = item;
                        final MetadataLoader.MetadataLoaderCallback<ShoutcastInfo> loaderCallback = new MivorioMetadataLoader.MivorioMetadataLoaderCallback<ShoutcastInfo>() {
                            @Override
                            public boolean isCancelled() {
                                return trackInfoTask == null;
                            }
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onMetadataNotLoaded(MetadataLoadError error) {
                                // MALFORMED and BAD_RESPONSE mean the server answered without a
                                // usable status line; its uri is kept in lastBadHtml, so it is not
                                // asked again.
                                if (error.code == MetadataLoadError.MALFORMED || error.code == MetadataLoadError.BAD_RESPONSE) {
                                    lastBadHtml = error.uri;
                                }
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio622484.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        // trackInfoTask is set before execute so the callback's isCancelled reads
                        // false while the load runs.
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(loaderCallback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        ShoutcastInfo info = ShoutcastInfo.none();
                        this.showTrackInfo(item, info);
                    }
                    return;
                }
                // Non-live tracks load tag metadata, from an asset file descriptor or from the
                // uri.
                this.pendingTrack = item;
                MetadataLoader.MetadataLoaderCallback<AudioItemMetadata> callback = new MivorioMetadataLoader.MivorioMetadataLoaderCallback<AudioItemMetadata>() {
                    @Override
                    public boolean isCancelled() {
                        return trackInfoTask == null;
                    }
                    // This callback removes and shows dialogs directly rather than through the
                    // handler. Empty metadata shows the item title alone; otherwise artist, album
                    // and year come from the metadata while the title stays the item's.
                    public void onMetadataLoaded(AudioItemMetadata metadata) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (metadata == null || metadata.isEmpty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                        else {
                            if (pendingTrack != null && metadata.title != null && metadata.title.length() > 0 &&
                                    pendingTrack.title != null && pendingTrack.title.length() > 0 &&
                                    (!metadata.title.equals(pendingTrack.title))) {
                                pendingTrack.title = item.title;
                            }
                            String title = item.title;
                            String artist = metadata.artist;
                            String album = metadata.album;
                            String year = metadata.year;
                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                        // The loader is released after the dialog is shown, whatever the outcome.
                        trackInfoTask = null;
                        pendingTrack = null;
                    }
                    public void onMetadataNotLoaded(MetadataLoadError error) {
                        error.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio622484.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the playlist folder when one is set. Example:
                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens
                // the uri as it is.
                if (item.isAsset()) {
                    MetadataLoader<AssetFileDescriptor, AudioItemMetadata> task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String assetFolder = "";
                        String fileName = item.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetFolder = playlist.folder;
                            fileName = assetFolder + "/" + fileName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        task.execute(fd);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    String error = getString(R.string.metadata_no_advanced);
                                    Toast.makeText(Audio622484.this, error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                else {
                    // Every track that is neither live nor an asset is read from its uri.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the sound menu groups used in setSoundWithPermission; a granted
     * first result sets the sound for the saved index. The pending fields are cleared after every
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE_INDEX:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND_INDEX:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND_INDEX:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionSoundType = -1;
        permissionItemIndex = -1;
    }

    /**
     * Cancels any running metadata loader and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expandable playlists only: ads resume, and the manager's status picks the next step,
     * expanding again when it reports EXPANDED or reloading the saved file with a one-day age when
     * it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio622484_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service unless it is already bound or a bind is pending, registers the
     * three local receivers, and resyncs the controls, since broadcasts sent while stopped were
     * never received.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent startIntent = new Intent("com.mivorio.dev842139.app1070169.audio.action.START", null, Audio622484.this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service when needed; the result arrives in
                // playbackConnection.
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The receivers are registered with LocalBroadcastManager, so they see only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev842139.app1070169.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app1070169.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: a bare playlist with the
     * same key, modes and id as in onCreate is handed over first, then the four resource ids and
     * the file name are sent with SAVE_AFTER_EXPANDING set. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622484_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio622484" + "/" + "playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio622484_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622484_track_files);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622484_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622484_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622484_track_types);
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622484_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuId = R.id.shuffle_mode_off;
                }
                MenuItem submenuItem = submenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options come back with handled set when consumed; anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshList after the expand can
                // restore it.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio622484.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // With a track in the service, the share text is "listening to" the service title
                // followed by the current item's uri; a title equal to the no_track text is left
                // out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false for the shuffle entries, so super also receives them after
                // the mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they go on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause so refreshList can restore it.
        saveListState();
        retainingInstance = false;
    }

    private void restoreListState() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives position 0, the top of the list.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences is this activity's own private file, separate from
            // getAudioPreferences.
            SharedPreferences prefs = Audio622484.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Besides the scroll position, the playlist's player state name and
                        // current index are stored in the same file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back; the description scroll offset is captured only while
     * the info dialog is showing and its view exists, and otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (this.trackInfoView != null) {
                View descriptionScroller = this.trackInfoView.findViewById(R.id.scrollview);
                if (descriptionScroller != null) {
                    trackInfoScrollY = descriptionScroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the off tint; SHUFFLE only changes the tint and
     * keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so saved state and later comparisons
     * still see the text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the playing track selected when both describe the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // The cache is cleared whenever the service already holds a list, before any
                // comparison.
                Playlist.clearCache();
                // When the service list does not match, the new list must at least be the same
                // playlist, or the service keeps its own list and nothing is handed over.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = activePlaylist.getCurrentIndex();
                    // The service's index is kept when the item at that index is the track the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri.
                    boolean currentIsSame = (position != -1) ? AudioItem.areSameTrack(activePlaylist.getItem(position), audioService.getCurrentItem()) : false;
                    if (!currentIsSame) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        position = -1;
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    // Example: the service's index is 3 but it plays another track, which is found
                    // at 5 in the new list, so the new list's index becomes 5. If it is not found,
                    // -1 is invalid and the new list's index is left unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's player state so rows show the right
                // playback mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1070169.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns PlaylistManager broadcasts into screen updates. A load or expand result replaces the
     * activity's playlist with the manager's, applies the effective modes, syncs the service and
     * redraws the list; a failed load falls back to expanding from resources; an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay is worked out before playlist is replaced, so it compares the service's
                // list with the old playlist.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio622484_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, except that no save is started here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio622484_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1070169.Audio622484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is parsed with valueOf, so a name that is not a
                    // PlaylistStatus constant throws; only ERROR_EXPANDING leads to an action.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service to the controls, and ignores every broadcast
     * while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev842139.app1070169.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so a missing or unknown state throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing does a full seek-bar refresh, which also schedules
                        // progressUpdater, and stops the blink.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped zeroes the bar and time and clears the title to empty, unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button as if already playing and resets the
                    // position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws all rows so their per-track playback marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app1070169.broadcast.POSITION_CHANGED".equals(action)) {
                // The position update needs a seek bar already looked up; otherwise it is dropped.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app1070169.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            }
            else if ("com.mivorio.dev842139.app1070169.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a new text replaces
                // a real title with an empty string instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev842139.app1070169.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1070169.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
