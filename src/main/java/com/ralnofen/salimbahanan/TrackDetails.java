/*
 * Plain holder of three tag strings, handed to TrackDetailsCallback.onTrackDetails.
 */
package com.ralnofen.salimbahanan;

/**
 * A track's tags for the other form of the track-info flow.
 */
public class TrackDetails {

	public String artist;
	public String album;
	public String year;
}
