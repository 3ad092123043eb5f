/*
 * Reads the playback mode from the default shared preferences, STREAM when unset.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's stored settings.
 */
final class PodcastPreferences {

	static final String PLAYBACK_MODE = "PLAYBACK_MODE";

	private PodcastPreferences() {
	}

	static PlaybackMode getPlaybackMode(Context context) {
		// valueOf throws IllegalArgumentException for a stored string that names no PlaybackMode
		// constant.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
	}
}
