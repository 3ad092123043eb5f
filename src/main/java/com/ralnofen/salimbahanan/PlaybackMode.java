/*
 * Has a single value, STREAM.
 */
package com.ralnofen.salimbahanan;

/**
 * How the player gets a track's audio.
 */
enum PlaybackMode {
	STREAM
}
