/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with a controls bar for play, pause, skip, seek, shuffle and repeat. The playlist
 * is either built directly from resource arrays or, when those resources need expanding, loaded
 * and expanded by Audio622485_PlaylistManager, whose results come back as local broadcasts handled
 * by PlaylistManagerReceiver. Playback state comes back the same way through AudioServiceReceiver,
 * and refreshPlayerUi rebuilds the seek bar, times and title from the service whenever the binding
 * or the player state changes. onStart binds the service and registers the receivers, and onStop
 * undoes both, so broadcasts reach this screen only while it is started. Row context menus can set
 * a track as a ringtone, notification or alarm sound after permission checks, share it, show its
 * metadata in a dialog, or manage its cached download.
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
 * The activity is its own click listener for the control buttons and also the row-click and
 * context-menu listener for AudioListAdapter, so all three callback paths end in the methods of
 * this class.
 */
public class Audio622485 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	// Constants
	private static boolean enabledFlag = true;
	/**
	 * Request codes 1 to 3 also select the sound type in setSoundWithPermission and
	 * onRequestPermissionsResult, mapping to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM in that order.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen; onActivityResult
	 * matches it to resume the pending sound request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing the wait
	 * dialog starts the metadata lookup, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_WAIT_FOR_INFO_ID = 3;

	/**
	 * onToolbarSwatchReady compares against this value. applyToolbarColors also reads it as "use
	 * the theme".
	 */
	private static final int TOOLBAR_COLORS_NONE = -1;

	/**
	 * Key given to both PlaylistBuilder uses here, the resource-built playlist in onCreate and the
	 * playlist handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_CACHE_KEY = "Audio622485/playlist_2";

	
	// Members
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	/**
	 * Last real background color from onToolbarSwatchReady, painted onto the controls bar.
	 */
	private int toolbarSwatchColor;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is compared with the no_track string to
	 * decide whether a stop or a new now-playing text clears the title, and it is saved in the
	 * bundle so a recreated screen shows the same title.
	 */
	private String statusText;
	
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
	 * so almost every playback action tests it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so no cache pass outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved in the bundle, reapplied by a
	 * posted scrollTo once the description text is set, and reset to 0 for every new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the sections of the info dialog; a null or empty value hides that
	 * section's heading, divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null while the wait dialog is up and is saved
	 * as a parcelable, so onCreate treats a saved one as a lookup that still has to run.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so cancelling the wait dialog or destroying the activity can
	 * cancel it.
	 */
	MetadataLoader metadataLoader;
	/**
	 * Written from the stream lookup's failure callback. It holds the uri whose lookup last failed
	 * with MALFORMED or BAD_RESPONSE, so hasNewTrackInfoHtml makes a repeat request for that uri
	 * skip the query and show empty stream info.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; it gates the playlist
	 * save in onStop, the reload in onRestart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist. onCreate sets it
	 * false, and onServiceConnected or refreshAdapter consume it after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item from the options menu, or null when the menu was built without it;
	 * startRefreshSpinner falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it, and it is saved in the bundle so the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. Its OK and cancel handlers clear it, and onCreate
	 * requests a playlist load with maximum age 0 instead of one day when it was saved as true.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo, and the share fallback text passes it
	 * to AppInfo.getAppTitle.
	 */
	int themeColor = -1;

	private Playlist currentPlaylist;
	/**
	 * -1 in both fields means no sound request is waiting. They carry the chosen sound type and
	 * row across the rationale dialog, the permission prompt, the settings screen and their
	 * callbacks, and are set back to -1 once the request is applied or declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new message is set on the same toast rather than on a
	 * new one.
	 */
	private Toast toast = null;

	// UI members
	private AudioCacheApi cacheConnection;
	/**
	 * The view fields are looked up lazily by the setters below; onStop drops the title view and
	 * seek bar, so the next call finds the views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tints for the controls. Both start equal and applyToolbarColors recomputes them from the
	 * toolbar theme or swatch; the shuffle and repeat indicators use activeColor when a mode is on
	 * and inactiveColor when it is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	// Service connection
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Configuration properties
	private boolean ringtoneMenuEnabled = true;
	private boolean soundMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share action in the toolbar; when false onCreateOptionsMenu removes it.
	 */
	private boolean shareActionEnabled = true;

	// UI update blinking
	private boolean labelVisible = false;
	
	// Main-thread handler
	private final Handler handler = new Handler();
	
	// Last screen rotation
	private int lastRotation = -1;
	
	// Auto-start item
	private int autoPlayTrack = -1;

	// Handle service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		// Takes the service from the binder and then reconciles playlists: a service with no
		// playlist, or an empty one, adopts this screen's list, and a matching service list
		// replaces the local one so both share one object and one current index. Pending autoplay
		// runs only after that, so the play request sees the settled playlist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceToken) {
			
			final ServiceBinder binder = (ServiceBinder)serviceToken;
			audioService = (AudioService) binder.service.get();

			// Set before the autoplay below, so playTrackAt refreshes the UI directly instead of
			// binding a second time.
			serviceBound = true;
			refreshPlayerUi();
			checkProgressUpdate();
			
			// Start blinking if paused
			if (audioService != null 
				&& isCurrentPlaylistPlaying() 
				&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			
			// Nothing is reconciled until both the playlist, which may still be loading, and the
			// service exist; when the playlist arrives later, refreshAdapter runs the autoplay
			// instead.
			if (currentPlaylist != null && audioService != null) {
				
				// Check if the playlist in the service is this playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this list from index 0. checkCacheStatus returns false,
				// so the service's autoplay is switched off here.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(checkCacheStatus());
				} 
				else if (currentPlaylist.isSameAs(servicePlaylist)) {
					
					// Use the playlist in the service
					currentPlaylist = servicePlaylist;
					
					audioService.startIndex = 0;
					audioService.setAutoPlay(checkCacheStatus());
					checkCacheStatus();
					
					// The adapter is pointed at the service's instance so the rows read the same
					// Playlist object that the service advances.
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				checkCacheStatus();

				// Autoplay a track
				if (autoPlayTrack >= 0) {
					// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. An
					// explicit index wins over the pending flag, and both are cleared after a
					// single attempt.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// The mode buttons show the saved preferences, which getCurrentShuffleMode and
			// getCurrentRepeatMode read first.
			updateModeButtons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}	
	};
	
	// Handle cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceToken) {
			final ServiceBinder binder = (ServiceBinder)serviceToken;
			// The cache service is set to audio_cache.dat before mergeAndDelete is called with
			// this screen's own cache file name, so that call runs against the new current file.
			audioCacheService = (AudioCacheService) binder.service.get();
			
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio622485_cache.dat");
			checkCacheStatus();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheConnection = null;
			checkCacheStatus();
		}
	};
	
	/**
	 * Each run toggles the elapsed-time label between visible and invisible while the label
	 * exists. stopBlinking stops the controller and forces the label visible, so a resumed track
	 * never leaves it hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it plays: each run updates the bar and label, then
	 * posts itself again on the seek bar only if isPlaying() is still true, so pausing or stopping
	 * ends the loop. A position of -1 shows 0:00 on the label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
			    		seekBar.postDelayed(Audio622485.this.progressUpdater, 1000L);
			    	}
			    	return;
				}
				checkProgressUpdate();
			}
		} 
	};

	// No-op hook; always returns true.
	private static boolean checkTrackStarted() {
		return true;
	}

	// No-op hook; always returns false.
	private static boolean checkProgressUpdate() {
		return false;
	}

	// No-op hook; always returns true.
	private static boolean checkNowPlayingText() {
		return true;
	}

	// No-op hook; always returns false.
	private static boolean checkCacheStatus() {
		return false;
	}

	/**
	 * Takes the same units the service returns from getPosition and getDuration, which feed the
	 * seek bar's progress and max directly.
	 */
	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the name
	 * is resolved through the cache service's getFilePath and the file is checked on disk.
	 */
	private boolean isCachedFileExisting(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Looks the bar up again because onStop nulls it, then returns both the bar and the elapsed
	 * label to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeButtons() {
		updateShuffleButton(getCurrentShuffleMode());
		updateRepeatButton(getCurrentRepeatMode());
	}

	// Sync the loaded playlist with the playlist used by the service
	private void syncServicePlaylist(Playlist playlist) {
		// With no service or no playlist nothing happens. Otherwise the service ends up holding
		// the given playlist from index 0, except when it already holds a list that neither
		// matches currentPlaylist nor is the same as the given one; then the method returns early
		// and leaves the service alone.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Carries the service's position into the new list. The service list's current
					// index is used if it still points at the item the service is playing;
					// otherwise the playing item is looked up in the new list, first as an item
					// and then by its uri. Example: the service plays X while its list's index
					// says 2, and X is found at 5 in the new list, so 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list does not accept as valid, including -1 when the
					// playing item is absent, leaves its current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the lists already match, so
				// saveListPosition records what the service is doing.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
	
	// Broadcast receiver for AudioService notifications
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Every broadcast is ignored while this screen's playlist is not the service's, so
		 * playback from another list never moves this seek bar or title. State changes update the
		 * buttons, blinking and title, then redraw every row.
		 */
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only respond if this is the active playlist
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev842139.app1070169.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing, so the STATE extra must always
				// hold a PlayerState name.
				AudioService.PlayerState changedState = AudioService.PlayerState.valueOf(stateName);
				
				switch (changedState) {
					// While the next track prepares, the title switches to it, the pause button
					// appears at once and the position resets to zero, before any audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
				    	if (seekBar != null) {
				    		seekBar.setProgress(0);
				    	}

				    	setCurrentTimeText("0:00");
						break;
					// The title is cleared only when it does not already show no_track, so the
					// placeholder stays after a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlayerUi reloads the duration and title and starts the one-second
					// progress loop.
					case Playing:
						checkTrackStarted();
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						
						// Start blinking the current playing track
						startBlinking();
				    	break;
					default:
						break;
				}
				
				// Refresh the rows to show the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app1070169.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek reported by the service goes straight into the bar and label instead of
				// waiting for the next poll.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev842139.app1070169.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				checkProgressUpdate();
			}
			else if ("com.mivorio.dev842139.app1070169.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				checkNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no_track placeholder. A non-empty text that arrives
				// while the service is stopped and the title shows anything else becomes empty.
				// Example: stopped, title "Song A", incoming "Song B" gives an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null 
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev842139.app1070169.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.mivorio.dev842139.app1070169.broadcast.ERROR".equals(action)) {
				// A service error replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1070169.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	// Broadcast receiver for AudioCacheService notifications
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			checkCacheStatus();
		}
	}
	
	// Broadcast receiver for SetRingtoneService notifications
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
	// Broadcast receiver for PlaylistManagerService notifications
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's current playlist, reapply the modes in
		 * effect, sync it into the service and rebuild the list. LOADED also saves the playlist
		 * file and refreshes the player, while EXPANDED stops the refresh spinner. NOT_LOADED
		 * falls back to expanding.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service exists and
				// has no playlist or holds one the same as the old currentPlaylist. Example: a
				// service holding another screen's list gives false, so the service keeps that
				// list.
				boolean useAudioServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));

				// Modes are read before the swap so the new playlist carries the modes currently
				// in effect.
				Playlist.RepeatMode mode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
				Playlist playlist = Audio622485_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;

					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateModeButtons();

					savePlaylistFile();

					// Hands the new list to the service again when the flag computed above allows
					// it.
					if (useAudioServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					checkTrackStarted();
					refreshPlayerUi();
					checkProgressUpdate();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
						// Start blinking at track time
						startBlinking();
					}
					checkCacheStatus();
				}
			} else if ("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Embedded playlist not loaded: expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same decision as for PLAYLIST_LOADED. This branch neither saves the file nor
				// refreshes the player, and it stops the spinner whether or not a playlist came
				// back.
				boolean useAudioServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));

				Playlist.RepeatMode mode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
				Playlist playlist = Audio622485_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;

					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateModeButtons();

					if (useAudioServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					checkCacheStatus();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the spinner,
				// and any other error leaves it running.
				String statusCode = intent.getStringExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text for one track inside the listening_to string. A titled track gets its
	 * non-empty tags in brackets in the order album, artist, year; a remote track then adds a
	 * space and its uri; an untitled track uses its uri alone. A null item, or one with neither
	 * title nor uri, formats listening_to with an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String nowPlayingText = "";
		String title;
		String uri;

		if (item != null) {
			title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumReady = (album != null && album.length() > 0);
				boolean artistReady = (artist != null && artist.length() > 0);
				boolean yearReady = (year != null && year.length() > 0);

				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with no tags at all the title stays "Song".
				if (albumReady || artistReady || yearReady) {
					String info = "";
					info += title + " (";
					if (albumReady) {
						info += album;
						if (artistReady) {
							info += ", " + artist;
						}
						if (yearReady) {
							info += ", " + year;
						}
					} else if (artistReady) {
						info += artist;
						if (yearReady) {
							info += ", " + year;
						}
					} else if (yearReady) {
						info += year;
					}
					info += ")";

					title = info;
				}
				if (item.isRemote()) {
					// The space is added only when the title is non-empty, though a title that
					// reaches this line is never empty.
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	// Handle recycler view interface
	@Override
	public final void onItemClick(int index) {
		// A negative index is dropped here, before playTrackAt would set it as the playlist's
		// current index.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// Handle recycler view interface
	@Override
	public final void onItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// The group id encodes the action and the item id carries the row index, which
		// onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		// A row without an item gets a generic header and no info entry.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
			AudioItem item = currentPlaylist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is also hidden when the TelephonyManager reports PHONE_TYPE_NONE.
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (soundMenuEnabled) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// The pair is stored before any prompt so the permission callbacks know which sound and
		// row to apply. When storage is already granted the sound is set at once and the pair
		// cleared; when a prompt is shown it stays set until onRequestPermissionsResult or the
		// rationale dialog's negative or cancel path clears it.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								// One listener serves both buttons (see showConfirmDialog), so the
								// switch tells them apart; only OK goes on to the system prompt,
								// using the stored request code.
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio622485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
				return;
			}
			// No rationale is needed, so the system prompt appears directly and
			// onRequestPermissionsResult finishes the request.
			ActivityCompat.requestPermissions(Audio622485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// pendingItemIndex equals itemIndex here because both were just stored; the request code
		// picks the RingtoneManager type.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_RINGTONE:
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_PERMISSION_ALARM_SOUND:
				setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Used when WRITE_SETTINGS is not allowed, which canWriteSystemSettings reports only on
	 * Android 6.0 and later. On OK it opens the system screen for that permission, and
	 * onActivityResult resumes with setSoundWithPermission only if the permission was granted
	 * there.
	 */
	private void setSoundWithSettingsPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:com.mivorio.dev842139.app1070169"));
							Audio622485.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one click listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE as
	 * its int; dismissing with back goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private boolean hasNewTrackInfoHtml(String html) {
		// True for any non-null value other than lastTrackInfoHtml, so null never counts as new.
		// Example: after a MALFORMED failure on uri U, asking again for U returns false.
		return html != null && !html.equals(lastTrackInfoHtml);
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	private void updatePlayPauseButtons(boolean isActive) {
		// Exactly one of play or pause is visible: pause only when isActive and this screen's
		// playlist is the service's, so a service playing another list still shows play here.
		boolean playing = isActive && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and only tints it with activeColor; SEQUENTIAL and
		// any other value reset the drawable and tint it with inactiveColor.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS first applies the theme's
		// colorPrimary filter, and the activeColor filter set after the switch then replaces it.
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so later checks and the saved
		// bundle see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void stopBlinking() {
		// Nothing happens until the elapsed-time view has been looked up, since the blink runnable
		// only toggles that cached view.
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Apply the toolbar colors.
	 *
	 */
	private void applyToolbarColors(int textColor) {
		// With the sentinel, activeColor comes from the text color of the theme named by the
		// toolbar_theme attribute and stays unchanged when that attribute is 0. inactiveColor
		// starts equal to activeColor and is then derived by ThemeUtils.getActiveColor from the
		// same theme. Play, pause, prev, next and the time and title texts use activeColor;
		// shuffle and repeat start with inactiveColor until updateModeButtons tints them.
		if (textColor == TOOLBAR_COLORS_NONE) {
			int attributeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (attributeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attributeResId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int attributeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (attributeResId != 0) {
			inactiveColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, attributeResId), activeColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private boolean canWriteSystemSettings() {
		boolean canWriteSettings = true;
    	// Settings.System.canWrite exists from Android 6.0 (API 23); before that no runtime grant
    	// is needed, so the method reports true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Telephony is assumed when the service is missing; only PHONE_TYPE_NONE reports false.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	private void setSystemSound(int itemIndex, int type) {
		// Checks run in order: external storage mounted, playlist present, valid row, non-live
		// track, and telephony for ringtones only. An item passing all of them is sent to
		// SetRingtoneService with the playlist's folder and the RingtoneManager type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		Playlist playlist = currentPlaylist;
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				// Start the service to perform the action
				if (item.trackType.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String getSoundTypeLabel(int type) {
		String label = "";
		// Any type other than the three RingtoneManager constants throws, so callers pass only
		// those.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void startRefreshSpinner() {
		// Expands the refresh item's action view. When the menu is not built yet the request is
		// kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// Send an intent to expand the playlist in the background
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.action.EXPAND", null, context, Audio622485_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_CACHE_KEY;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.playlistId = getClass().getName();

		// Set before startService so the playlist is in place when the manager handles the intent.
		Audio622485_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622485_track_files);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622485_track_titles);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622485_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622485_track_types);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622485_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private void playTrackAt(int trackIndex) {
		// Marks the index as current in the local list. If the adapter has an item there and the
		// service exists, the whole playlist goes to the service and its play action starts for
		// that index with autoplay off. Without a live binding the play intent also binds, and
		// onServiceConnected refreshes the UI; otherwise the UI refreshes now.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes refreshPlayerUi treat the title as stale and
			// reload it from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private void refreshPlayerUi() {
		// When this screen's playlist is the service's, the bar is enabled with the duration as
		// max, both time labels are filled (-1 reads as 0:00), a seek listener is attached and the
		// one-second poll starts while playing. Otherwise every control resets to zero, the title
		// shows no_track, blinking stops and all rows redraw. Without a seek bar in the layout
		// nothing happens.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Get the player state
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the current one only when the title view was
					// dropped, no title was set, or the placeholder is shown, so a message from an
					// error broadcast otherwise stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTimeText(positionText);
					String totalText;
					// The same variable now holds the duration, where -1 again reads as 0:00.
					position = audioService.getDuration();
					if (position != -1) {
						totalText = TimeFormatter.format(position);
					} else {
						totalText = "0:00";
					}
					setTotalTimeText(totalText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this screen's list is the
						// service's; the poll's own setProgress calls also reach this callback
						// with fromUser false and are ignored.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Refresh all the list items since nothing is playing now
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
		// The saved PLAYLIST_MODE preference wins. loadShuffleMode returns null only when the
		// preferences object is null, and only then do the playlist, the service and finally
		// SEQUENTIAL decide.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getCurrentRepeatMode() {
		// Same order as the shuffle mode, with the REPEAT_MODE preference first and OFF as the
		// last default.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListPosition from this activity's own preferences, 0 when
		// absent, and scrolls there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later calls, then restores
	 * the scroll position. Autoplay happens only if the service is stopped, or paused on another
	 * playlist. The explicit track and the pending flag are cleared whether or not playback
	 * started.
	 */
	private void refreshAdapter() {
		// Setup the list
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist so existing rows are reused.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio622485));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();

		if (currentPlaylist != null && audioService != null) {
			boolean autoPlay = false;
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				// Example: the service paused on this same playlist gives false, so the user's
				// paused spot is kept; paused on another list, or stopped, gives true.
				autoPlay = audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist);
				if (autoPlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isActivePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				autoPlay = audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist);
				if (autoPlay) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * RecyclerView.NO_POSITION, meaning no row fully visible, is stored as 0. The player state
	 * and current track are saved only when a playlist exists, and the current track may be -1.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// A named preferences file separate from getPreferences, which holds the list position; it
		// keeps the REPEAT_MODE and PLAYLIST_MODE keys.
		return getSharedPreferences("com.mivorio.dev842139.app1070169.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// PLAYLIST_MODE holds the shuffle mode; a missing key means SEQUENTIAL.
			String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
		}
		return shuffleMode;
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever this screen's playlist isSameAs the service's, in any player state, paused
		// and stopped included; most UI updates here are gated on it.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	private void savePlaylistFile() {
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent, so it is set before startService; the reply arrives as PLAYLIST_SAVED, which
		// needs no handling.
		Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.action.SAVE", null, this, Audio622485_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622485_playlist.json");
		Audio622485_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
		
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
		// Applies the mode to the local list and to the service's list, shuffling each when
		// turning shuffle on, but shuffles one shared object only once. Example: when the service
		// holds the very same instance, sameInstanceAs is true and only the first shuffle runs.
		// Then the button is tinted, PLAYLIST_MODE is saved and any feedback is shown.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.sameInstanceAs(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleButton(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedbackText != null && feedbackText.length() > 0) {
			showToast(feedbackText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
		// The service gets the mode through setRepeatMode while the local list's field is set
		// directly; both paths then save REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatButton(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedbackText != null && feedbackText.length() > 0) {
			showToast(feedbackText);
		}
	}

	/**
	 * Walks the playlist in doInBackground and reconciles each item's cache entry with the network
	 * and the player, returning whether any entry changed so onPostExecute can redraw the rows. It
	 * reaches the playlist and both services through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622485 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Wi-Fi and metered state are read once, so the whole pass uses one snapshot.
				boolean onWifi = NetworkUtils.isWifi();
				boolean onMeteredNetwork = NetworkUtils.isMetered();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When another list is active, rows are compared against AudioItem.empty()
					// rather than the service's current item.
					AudioItem playingTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.currentPlaylist.size();
					changed = false;
					// The loop also stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingTrack = item.isSameTrack(playingTrack);

							// Check if the item is downloading or has been downloaded
							if (activity.audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.completed) {
									// A completed entry stays completed only while
									// NetworkUtils.isWifi() is true and its file still
									// exists. Otherwise it is marked incomplete.
									if (!(onWifi && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry whose file exists while on Wi-Fi becomes
									// completed; otherwise it goes back to NONE. Either way the
									// pass counts a change.
									if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Download
								if (onMeteredNetwork && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLive()) {
										// Start downloading now
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								// Check for stopped item
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isPlayingTrack)) {
									// A PLAYING or STREAMING entry that belongs to an inactive
									// list, or is not the service's current track, is marked
									// STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Check for a playing or paused item
							if (isActivePlaylist && isPlayingTrack) {
								CacheItem.CacheState newState;
								// The current track's entry follows the player: STREAMING or
								// PLAYING while playing, depending on isStreaming, PAUSED when
								// paused, and left alone in any other state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only completion is reconciled; no play states are written.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.completed) {
									if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCompleted(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows redraw only when the pass was not cancelled and reported a change.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Update the list views
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622485_activity_title);
	}

	private static String getAnalyticsEvent() {
		// Lower-cases the type name and appends _event, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True only under the material theme, as reported by ThemeHelper.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled here; the result code is not read and the
		// permission is checked again directly. If it is granted and a request is pending, the
		// flow continues to the storage check; otherwise the pending pair is cleared.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this screen's playlist to the service first, so pressing play here takes
			// over from any other list, starting at the list's current index, or 0 without a list.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When this list is the service's, the service moves; otherwise only the local current
			// index moves and the rows redraw, so the next play starts there.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE from the effective mode, not from the icon.
			if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getCurrentRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index from onItemContextMenu and the group id the action; -1
		// means no row, so the superclass handles it.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows the wait dialog; onPrepareDialog then starts the
		// lookup.
		if (groupId == 6) {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_WAIT_FOR_INFO_ID);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm share one path: with WRITE_SETTINGS already allowed
			// they go to the storage permission check, otherwise they ask for the settings grant
			// first.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(REQUEST_CODE_PERMISSION_RINGTONE, itemIndex);
					} else {
						setSoundWithSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:
				if (soundMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, itemIndex);
					} else {
						setSoundWithSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, itemIndex);
					} else {
						setSoundWithSettingsPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, itemIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							// Falls back to listening_to with the app title when the built text is
							// empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-then-play for remote, non-live tracks: a PLAY intent for AudioService
			// carries the index, playlist id, manager prefix, title and a PendingIntent that loads
			// the saved playlist file, and is itself wrapped in a PendingIntent. That goes to the
			// bound cache service as the autoplay intent of the download, or in a DOWNLOAD intent
			// when the cache service is not bound.
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev842139.app1070169.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_MANAGER_PREFIX", Audio622485_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.TITLE", title);
						}
						Intent loadIntent = Audio622485_PlaylistManager.createLoadIntent(this, "Audio622485_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents that differ only in extras and share a request code would
						// be treated as the same one, so the nested load intent and the play
						// intent could overwrite each other.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with autoplay off; the bound cache service is called directly when
			// available.
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev842139.app1070169.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Both groups play the row, like a tap on it.
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause here, and stop in group 17, act only on the row that is the service's
				// current track in this screen's list; other rows do nothing.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the playing row the service seeks to 0 and the cached progress resets; for
				// any other row only the cached progress resets, which needs the cache service.
				// The rows redraw only when something changed.
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						// The cached file is deleted directly, or through a DELETE intent when the
						// cache service is not bound.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app1070169.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app1070169.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the list, restores dialog and spinner state from the bundle,
		// then either asks the manager for the playlist or builds it from resources. Binding the
		// service waits for onStart.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622485_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated from a stub. setInflatedId(View.NO_ID) keeps the id
		// from the inflated layout's own root, and the stub is hidden when inflation yields
		// nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons switches them; the
		// other buttons are looked up only to attach this activity as listener.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
		// so it can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean trackInfoPending;
		// A recreated activity restores the info texts, the failed-uri marker, the title and the
		// spinner flags; a saved pendingTrackItem counts as a pending info request.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no row was requested; refreshAdapter or onServiceConnected starts the
			// requested row once playlist and service both exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast delivers the playlist,
		// so no new request is sent; only the spinner restarts for an expansion in progress.
		if (!Audio622485_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622485_track_types, R.array.Audio622485_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms, 24 hours, or 0 when the info dialog is showing
				// or its lookup is pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable resources build the playlist synchronously and fill the list at
				// once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_CACHE_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio622485_track_files,
						R.array.Audio622485_track_titles, R.array.Audio622485_track_descriptions,
						R.array.Audio622485_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getCurrentShuffleMode();
				resourceBuilder.repeatMode = getCurrentRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags here; a recreated activity keeps them
				// from its bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622485_track_types, R.array.Audio622485_track_files);
			}
			if (Audio622485_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// The sentinel means theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(TOOLBAR_COLORS_NONE);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		// Each dialog is built once; the framework keeps it and calls onPrepareDialog before every
		// showing, and removeDialog discards it so the next showDialog builds it again.
		switch (dialogId) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing either way clears showingTrackInfo, so onPrepareDialog and the
						// saved state no longer treat the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_WAIT_FOR_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the wait cancels the lookup and forgets the item; the dialog
						// is removed only when a loader exists.
						if (metadataLoader != null) {
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_WAIT_FOR_INFO_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
	}

	@Override
	public void onDestroy() {
		// Any running lookup is cancelled and the service reference dropped before the activity
		// goes.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also receives them; the
			// repeat entries count as handled only with a playlist.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll row is saved first, then the manager expands the playlist again.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				// Build the message
				String nowPlayingText = "";
				// Share text prefers the service's title and, for a remote track, its uri; with no
				// track loaded it uses the list's current item, and as a last resort the app
				// title.
				if (audioService != null && audioService.hasTrack()) {
					// Get the playing track info
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					nowPlayingText = buildListeningText(currentPlaylist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					// Use the default app text
					String appName = AppInfo.getAppTitle(this, themeColor);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				// Send the message
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list row and player state are stored on every pause, for restoreListPosition to read
		// back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			// Artist, album, year, stream info and description each show their heading, divider
			// and text only when non-empty; a missing title shows track_has_no_title.
			case DIALOG_TRACK_INFO_ID:
				if (showingTrackInfo && trackInfoView != null) {
					boolean itemReady;

					// Title
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					itemReady = (trackInfoArtist != null && trackInfoArtist.length() > 0);
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (itemReady) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					// Album
					itemReady = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
					heading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (itemReady) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					// Year
					itemReady = (trackInfoYear != null && trackInfoYear.length() > 0);
					heading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (itemReady) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					itemReady = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (itemReady) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// Description
					itemReady = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					heading = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (itemReady) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new description has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_WAIT_FOR_INFO_ID:
				// Preparing the wait dialog starts the lookup: live streams query stream info,
				// asset tracks read tags from the packaged file, and other tracks fetch remote
				// tags.
				AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.trackType.isLive()) {
						// A stream whose uri last failed with MALFORMED or BAD_RESPONSE is not
						// queried again and shows empty stream info instead.
						boolean trackUrlHasChanged = hasNewTrackInfoHtml(item.uri);
						if (trackUrlHasChanged) {
							pendingTrackItem = item;
							final AudioItem theItem = item;

							// Create a callback to receive track info
							MetadataLoader.MetadataLoaderCallback<ShoutcastInfo> shoutcastCallback = new MivorioMetadataLoader.MivorioMetadataLoaderCallback<ShoutcastInfo>() {
								@Override
								public final void onMetadataLoaded(ShoutcastInfo info) {
									showTrackInfo(theItem, info);
								}

								@Override
								public final void onMetadataNotLoaded(MetadataLoadError error) {
									// Only MALFORMED and BAD_RESPONSE (the server answered without a
									// usable status line) store the uri as lastTrackInfoHtml.
									if (error.code == MetadataLoadError.MALFORMED || error.code == MetadataLoadError.BAD_RESPONSE) {
										lastTrackInfoHtml = error.uri;
									}
									showTrackInfoError();
								}
							};

							// Start retrieving the info
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastCallback);
							metadataLoader = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.none());
						}
					}
					else {
						pendingTrackItem = item;
						final AudioItem theItem = item;

						// Create a callback to receive track info
						MetadataLoader.MetadataLoaderCallback<AudioItemMetadata> trackInfoCallback = new MivorioMetadataLoader.MivorioMetadataLoaderCallback<AudioItemMetadata>() {
							@Override
							public final void onMetadataLoaded(AudioItemMetadata metadata) {
								// Tag results are applied here rather than through showTrackInfo,
								// because fillTrackInfo clears artist, album and year and the tags
								// have to be set after it.
								metadataLoader = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_WAIT_FOR_INFO_ID);
								fillTrackInfo(theItem, ShoutcastInfo.none());
								// The tags add artist, album and year; a missing tag leaves its
								// section hidden.
								if (metadata != null) {
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								}
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO_ID);
							}

							@Override
							public final void onMetadataNotLoaded(MetadataLoadError error) {
								error.printStackTrace();
								showTrackInfoError();
							}
						};

						// Start retrieving the info
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
							metadataLoader = assetTask;
							// Asset files are opened relative to the playlist's folder when
							// one is set. For example, folder "music" and uri "a.mp3" open
							// "music/a.mp3".
							try {
								String fileName = item.uri;
								String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								// openFd throws IOException for a missing asset; the catch then
								// shows the info dialog without tags.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(theItem, ShoutcastInfo.none());
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
							metadataLoader = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item the removal is posted, so it runs after this prepare call
					// returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_WAIT_FOR_INFO_ID);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the effective shuffle and repeat modes each time
		// the menu opens.
		MenuItem shuffleModesMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModesMenuItem != null) {
			SubMenu shuffleModesMenu = shuffleModesMenuItem.getSubMenu();
			if (shuffleModesMenu != null) {
				int id = getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModesMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatingModesMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatingModesMenuItem != null) {
			SubMenu repeatingModesMenu = repeatingModesMenuItem.getSubMenu();
			if (repeatingModesMenu != null) {
				Playlist.RepeatMode repeatingMode = getCurrentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatingMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatingModesMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 apply the pending row's sound only when storage was granted; a denial drops
		// it without a message. The pending pair is cleared afterwards for every code.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an EXPANDED status starts a new expansion and a SAVED one
		// starts a load with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio622485_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingTrackItem is stored only while a lookup runs, and onCreate treats it as a pending
		// info request.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// bundle has no TrackInfoScrollY and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get type of media player
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media player service
		if (!serviceBound && !serviceBinding) {
			// The START intent with BIND_AUTO_CREATE creates the service if needed; serviceBinding
			// keeps a second onStart from binding while this one is still in flight.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev842139.app1070169.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app1070169.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Create the receiver for media player notifications
		if (audioServiceReceiver == null) {

			// Create the filter
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev842139.app1070169.broadcast.STATE_CHANGED");
			// The receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// inside this app reach them.
			audioServiceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev842139.app1070169.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Create the receiver for ringtone notifications
		if (setRingtoneReceiver == null) {

			// Create the filter
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app1070169.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev842139.app1070169.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Create the receiver for playlist notifications
		if (playlistManagerReceiver == null) {

			// Create the filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Fills or resets the controls now; the binding completes later and onServiceConnected
		// refreshes them again.
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Save the current playlist
		if (playlistExpandable && !Audio622485_PlaylistManager.isSavingOrExpanding(this)) {
			// Only an expandable playlist is saved, and only when the manager is not already
			// saving or expanding.
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (serviceBound) {
			// Unbinding here and unregistering the receivers below pair with the binding and
			// registration in onStart, so nothing from the service reaches this screen while it is
			// stopped.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Destroy the receiver for audio service notifications
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Destroy the receiver for setting ringtone service notifications
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the lazy lookups find them again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch, so the bar keeps its color, but the text colors are
		// still applied, with -1 there meaning theme colors.
		if (backgroundColor != TOOLBAR_COLORS_NONE) {
			toolbarSwatchColor = backgroundColor;

			// Apply the swatch color to the controls bar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	private void startPlaylistLoad(long maximumCacheAge) {
		// Asks the manager to load the saved json playlist, passing maximumCacheAge as the
		// MAX_AGE_MILLISECS extra; its replies are handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev842139.app1070169.Audio622485.PlaylistManager.action.LOAD", null, this, Audio622485_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.FILENAME", "Audio622485_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1070169.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumCacheAge);
		startService(intent);
	}

	/**
	 * With stream info present, the title becomes the item title, two line separators, then the
	 * stream name, and a nonzero status reads as online. Artist, album and year are cleared here;
	 * only a tag lookup fills them in afterwards.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String trackInfo;
		if (info != null && info != ShoutcastInfo.none()) {
			// Get the station title and announced stream title
			String newline = System.getProperty("line.separator");
			// Example: item "Radio One" with stream name "Morning Show" gives "Radio One", two
			// line breaks, then "Morning Show"; an empty stream name leaves just the item title.
			trackInfoTitle = info.getStreamName().length() > 0
					? item.title + newline + newline + info.getStreamName() : item.title;
			// The stream lines are joined with the platform line separator in the order status,
			// current and unique listeners, peak, max, bitrate.
			trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfo = "";
		}
		trackInfoShoutcast = trackInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the loader and pending item at once, then on the handler swaps the wait dialog
		// for the info dialog, scrolled back to the top.
		metadataLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_INFO_ID);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					hasNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup failed: the wait dialog goes and a long toast says that no track info is
	 * available.
	 */
	private void showTrackInfoError() {
		metadataLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_INFO_ID);
					Toast.makeText(Audio622485.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main, the layout whose recycler view and music_controls stub onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}
}
