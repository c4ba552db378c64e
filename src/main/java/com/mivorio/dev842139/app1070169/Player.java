package com.mivorio.dev842139.app1070169;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One android.media.MediaPlayer for AudioService. A source is set, prepared asynchronously and
 * then started; the listeners are the service's. A live stream has no length, so it cannot seek.
 */
class Player {

	enum Feature {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;
	private boolean live;

	Player(AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
		mediaPlayer.setAudioAttributes(attributes);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				preparedListener.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	boolean supports(Feature feature) {
		switch (feature) {
			case SEEK_TO:
				return prepared && !live;
			default:
				return false;
		}
	}

	/** Opens an asset sound; the descriptor is closed once the player has it. */
	void prepare(AssetFileDescriptor fd) throws IOException {
		reset();
		try {
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			fd.close();
		}
		mediaPlayer.prepareAsync();
	}

	void prepare(String url, boolean live) throws IOException {
		reset();
		this.live = live;
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int millis) {
		if (supports(Feature.SEEK_TO)) {
			mediaPlayer.seekTo(millis);
		}
	}

	/** -1 while nothing is prepared. */
	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** -1 while nothing is prepared and for a live stream. */
	int getDuration() {
		return (prepared && !live) ? mediaPlayer.getDuration() : -1;
	}

	void reset() {
		prepared = false;
		live = false;
		mediaPlayer.reset();
	}

	void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
