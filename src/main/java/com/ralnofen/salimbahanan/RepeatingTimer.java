/*
 * Wraps a runnable in a task that posts itself again after each run while running stays true.
 */
package com.ralnofen.salimbahanan;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis on the main thread while running is set. The owner posts
 * task to start it and removes it to stop it.
 */
final class RepeatingTimer {

	final Handler handler = new Handler();
	final long delayMillis;
	boolean running;
	final Runnable task;

	RepeatingTimer(Runnable runnable) {
		this(runnable, 500L);
	}

	RepeatingTimer(final Runnable runnable, long delayMillis) {
		this.delayMillis = delayMillis;
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// running is read after each run, so clearing it lets the current run finish and
				// stops the next post.
				if (running) {
					handler.postDelayed(this, RepeatingTimer.this.delayMillis);
				}
			}
		};
	}
}
