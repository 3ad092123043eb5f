/*
 * Single-method listener that receives a TrackDetails with a track's artist, album and year.
 */
package com.ralnofen.salimbahanan;

public interface TrackDetailsCallback {

	void onTrackDetails(TrackDetails results);
}
