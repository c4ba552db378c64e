/*
 * Soundboard audio service that turns action-string intents into playback calls. onCreate
 * registers a receiver for the audio-becoming-noisy broadcast, and onDestroy unregisters it. Audio
 * focus is requested and released through focusHelper, and focusState records the outcome. The
 * track, progress and playback hooks are left empty.
 */
package com.mivorio.dev842139.app1070169;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A failure to register is swallowed, so the service still starts but without the
		// noisy-audio pause.
		try {
			getApplicationContext().registerReceiver(noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	final protected void onTrackSelected(String track) {}

	@Override
	final protected void onTrackProgress(String track, long position) {}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent carries the pause action, so onStartCommand sends it down its PAUSE
				// branch to pause(true).
				Intent pauseIntent = new Intent(getPauseAction(), null,
						context, AudioService.class);
				pauseIntent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);				
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws, and that exception is
		// swallowed here.
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {}
	}

	/**
	 * Marks the player as playing and shows the title with the playing label in the notification
	 * before starting playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);

		updateNotification(getTitle() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	final int getNotificationType() {
		return 2;
	}

	@Override
	final protected void onPlaybackPaused() {}

	@Override
	final protected void onPlaybackStopped() {}

	@Override
	final protected void onPlaybackSkipped() {}

	@Override
	final protected void onPlaybackRewound() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing. START_NOT_STICKY keeps the system
		// from recreating the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app1070169.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev842139.app1070169.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	final void play(Intent intent) {
		// If a sound is already playing and the player can seek, playback jumps back to the start
		// before the base play handles the intent.
		if (playerState == PlayerState.Playing && player != null && player.supports(Player.Feature.SEEK_TO)) {
			player.seekTo(0);
		}		
		super.play(intent);
	}
	
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final AudioFocusRequest getFocusRequest() {		
		// Built once and cached, so the abandon call in releaseFocus passes the same request
		// object that requestFocus used.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		
		return focusRequest;
	}
	
	@Override
	final void requestFocus() {
		// Focus is requested only when it is not already held and a helper exists. focusState
		// becomes FOCUSED only when the helper reports success. API 26 and up uses the request
		// object, and older versions ask for STREAM_MUSIC.
		if (Build.VERSION.SDK_INT>=26) {
			if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(getFocusRequest()))
				focusState = FocusState.FOCUSED;
		} else {
			if (focusState != FocusState.FOCUSED && focusHelper != null
					&& focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = FocusState.FOCUSED;
			}
		}
	}
		
	@Override
	final void releaseFocus() {
		// Mirrors requestFocus: the state drops to NO_FOCUS only if focus was held and the
		// helper's abandon call succeeds.
		if (Build.VERSION.SDK_INT>=26) {
			if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
				focusState = FocusState.NO_FOCUS;
			}
		} else {
			if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
				focusState = FocusState.NO_FOCUS;
			}
		}
	}
	
	@Override
	public final String getPlayAction() {	
		// Each action getter returns the exact string onStartCommand compares against, so intents
		// built from them reach the matching branch.
		return "com.mivorio.dev842139.app1070169.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {	
		return "com.mivorio.dev842139.app1070169.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {	
		return "com.mivorio.dev842139.app1070169.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {	
		return "com.mivorio.dev842139.app1070169.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {	
		return "com.mivorio.dev842139.app1070169.soundboard.action.REWIND";
	} 
}
