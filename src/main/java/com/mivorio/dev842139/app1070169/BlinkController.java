package com.mivorio.dev842139.app1070169;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Starting it while
 * it runs does not start a second series of ticks.
 */
class BlinkController {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
