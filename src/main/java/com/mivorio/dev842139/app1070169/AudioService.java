package com.mivorio.dev842139.app1070169;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it. The screens bind it with START, hand it their list with
 * setPlaylist and send PLAY (with TRACK_INDEX), PAUSE, STOP, PREV and NEXT. Each change of state,
 * of the now-playing text, of the position after a seek and of the track is sent as a local
 * broadcast with category DEFAULT. A notification shows while a track plays.
 *
 * Asset tracks open from the app's assets as the playlist's folder + "/" + uri; remote files and
 * live streams play from their URL. When a track ends, the list moves on as its repeat and shuffle
 * modes say.
 *
 * A PLAY for a list the service does not hold (its PLAYLIST_ID differs) sends the list's
 * PLAYLIST_LOAD_INTENT and plays the track once the playlist manager reports the list through
 * onPlaylistLoaded or onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names travel in broadcasts and preferences, so they must not change. */
	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String PREFIX = "com.mivorio.dev842139.app1070169.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String NOTIFICATION_CHANNEL = "audio_player";

	/** The running service, if any; the playlist managers reach it from their worker threads. */
	private static volatile AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	PlayerState playerState = PlayerState.Stopped;
	Player player;
	FocusState focusState = FocusState.NO_FOCUS;
	AudioFocusHelper focusHelper;
	/** The track a PLAY without TRACK_INDEX starts, and the one autoplay starts. */
	int startIndex;

	private Playlist playlist;
	private boolean autoPlay;
	private String awaitedPlaylistId;
	private AudioItem currentItem;
	private String currentUrl;
	private String currentUrlTitle;
	private boolean resumeOnFocusGain;
	private AudioFocusRequest audioFocusRequest;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this, this);
		player = new Player(getAudioAttributes(), this, this, this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		releaseFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREV.equals(action)) {
				previous();
			} else if (ACTION_NEXT.equals(action)) {
				skip();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread once it has read a saved list. A list the
	 * service is waiting for is taken and its track played.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && service.autoPlay && loaded.id != null
						&& loaded.id.equals(service.awaitedPlaylistId)) {
					service.setPlaylist(loaded);
					service.autoPlay = false;
					service.awaitedPlaylistId = null;
					service.playTrack(service.startIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with the list it has just expanded. A list
	 * the service is waiting for is taken as a loaded one and its track played.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = playerState;
		}
	}

	/** False cancels a play that waits for its playlist to load. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** Playing from the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentUrl != null || (currentItem != null && currentItem.isRemote());
	}

	public boolean hasTrack() {
		return currentItem != null || currentUrl != null;
	}

	/** Null when no track is loaded. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The loaded track's title, its uri when it has none, or "" without a track. */
	public String getTitle() {
		String title = null;
		String uri = null;
		if (currentItem != null) {
			title = currentItem.title;
			uri = currentItem.uri;
		} else if (currentUrl != null) {
			title = currentUrlTitle;
			uri = currentUrl;
		}
		if (title != null && title.length() > 0) {
			return title;
		}
		return (uri != null) ? uri : "";
	}

	/** Milliseconds, or -1 when unknown. */
	public int getDuration() {
		return (player != null && hasTrack()) ? player.getDuration() : -1;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getPosition() {
		return (player != null && hasTrack() && playerState != PlayerState.Preparing) ? player.getPosition() : -1;
	}

	public void seekTo(int millis) {
		if (player != null && player.supports(Player.Feature.SEEK_TO)
				&& (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
			player.seekTo(millis);
			onTrackProgress(getCurrentUri(), millis);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			sendLocalBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getSkipAction() {
		return ACTION_NEXT;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/** The PLAYER_TYPE sent with each state change. */
	int getServiceType() {
		return 0;
	}

	/** The id of the notification shown while playing. */
	int getNotificationType() {
		return 1;
	}

	protected void onTrackSelected(String track) {
	}

	protected void onTrackProgress(String track, long position) {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackSkipped() {
	}

	protected void onPlaybackRewound() {
	}

	/**
	 * Plays TRACK_INDEX (startIndex without one). The track already loaded goes on playing, or
	 * resumes when paused.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			startIndex = index;
			autoPlay = true;
			awaitedPlaylistId = playlistId;
			sendLoadIntent(loadIntent);
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// No valid track: the first one of the play order.
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (currentUrl == null && AudioItem.areSameTrack(item, currentItem)) {
			if (playerState == PlayerState.Paused) {
				resume();
				return;
			}
			if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
				return;
			}
		}
		startItem(item);
	}

	private void startItem(AudioItem item) {
		currentItem = item;
		currentUrl = null;
		currentUrlTitle = null;
		try {
			if (item.isAsset()) {
				player.prepare(getAssets().openFd(playlist.folder + "/" + item.uri));
			} else {
				player.prepare(item.uri, item.trackType.isLive());
			}
		} catch (IOException | RuntimeException e) {
			failed();
			return;
		}
		onTrackSelected(item.uri);
		preparing();
	}

	/** The URL in the intent's data, titled by its TITLE extra. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null || url.length() == 0) {
			return;
		}
		currentItem = null;
		currentUrl = url;
		currentUrlTitle = intent.getStringExtra(EXTRA_TITLE);
		try {
			player.prepare(url, false);
		} catch (IOException | RuntimeException e) {
			failed();
			return;
		}
		onTrackSelected(url);
		preparing();
	}

	private void preparing() {
		setPlayerState(PlayerState.Preparing);
		sendNowPlayingText(getTitle());
		sendLocalBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		requestFocus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	void startPlayer() {
		if (player != null) {
			player.start();
		}
	}

	/** A finished track moves the list on; at the end of the list, or after a URL, it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (currentUrl == null && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startItem(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();
		return true;
	}

	/** The error is sent after the stop, so the screens show it rather than "no track". */
	private void failed() {
		String title = getTitle();
		stop();
		sendError(getString(R.string.error_unable_to_play, title));
	}

	private void resume() {
		requestFocus();
		startPlayer();
		setPlayerState(PlayerState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	/** Pauses a playing track; otherwise the state is sent again, unless stopped and told to ignore. */
	void pause(boolean ignoreIfStopped) {
		if (playerState == PlayerState.Playing) {
			player.pause();
			setPlayerState(PlayerState.Paused);
			stopForeground(false);
			onTrackProgress(getCurrentUri(), getPosition());
			onPlaybackPaused();
		} else if (!(ignoreIfStopped && playerState == PlayerState.Stopped)) {
			setPlayerState(playerState);
		}
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			resume();
		}
	}

	void stop() {
		if (player != null) {
			player.reset();
		}
		currentItem = null;
		currentUrl = null;
		currentUrlTitle = null;
		resumeOnFocusGain = false;
		setPlayerState(PlayerState.Stopped);
		sendNowPlayingText("");
		releaseFocus();
		stopForeground(true);
		onPlaybackStopped();
		stopSelf();
	}

	/** Next track of the play order; at the end of a list that does not repeat, nothing changes. */
	void skip() {
		if (currentUrl == null && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			startItem(playlist.getCurrentItem());
			onPlaybackSkipped();
		}
	}

	void previous() {
		if (currentUrl == null && playlist != null && playlist.previous()) {
			startItem(playlist.getCurrentItem());
		}
	}

	void rewind() {
		if (player != null && player.supports(Player.Feature.SEEK_TO)) {
			seekTo(0);
			onPlaybackRewound();
		}
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
		sendLocalBroadcast(intent);
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** Built once, because abandoning focus must pass the request that gained it. */
	AudioFocusRequest getFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		if (focusState != FocusState.FOCUSED && focusHelper != null) {
			boolean granted = (Build.VERSION.SDK_INT >= 26) ? focusHelper.requestFocus(getFocusRequest())
					: focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
			if (granted) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	void releaseFocus() {
		if (focusState == FocusState.FOCUSED && focusHelper != null) {
			boolean abandoned = (Build.VERSION.SDK_INT >= 26) ? focusHelper.abandonFocus(getFocusRequest())
					: focusHelper.abandonFocus();
			if (abandoned) {
				focusState = FocusState.NO_FOCUS;
			}
		}
	}

	void onFocusGained() {
		focusState = FocusState.FOCUSED;
		if (resumeOnFocusGain && playerState == PlayerState.Paused) {
			resume();
		}
		resumeOnFocusGain = false;
	}

	/** A lasting loss gives focus up; a transient one pauses until focus comes back. */
	void onFocusLost(boolean transientLoss) {
		if (!transientLoss) {
			focusState = FocusState.NO_FOCUS;
		}
		if (playerState == PlayerState.Playing) {
			pause(false);
			resumeOnFocusGain = transientLoss;
		}
	}

	/** Shows the text in the notification and keeps the service in the foreground. */
	void updateNotification(String text) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			// The list's id is the class name of the screen that owns it.
			Intent screen = new Intent().setClassName(this, playlist.id);
			screen.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, getNotificationType(), screen,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		startForeground(getNotificationType(), notification);
	}

	private String getCurrentUri() {
		return (currentItem != null) ? currentItem.uri : currentUrl;
	}

	private void sendLoadIntent(PendingIntent loadIntent) {
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			autoPlay = false;
			awaitedPlaylistId = null;
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void sendNowPlayingText(String text) {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendLocalBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendLocalBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
