/*
 * Builds the track-info dialog when details arrive. It dismisses the progress dialog, clears old
 * values, and takes title and description from the item. Artist, album and year come from the
 * results, or are empty strings when the results are null. All fields are set before
 * populateTrackInfo runs, and showingTrackInfo is set before the dialog is shown.
 */
package com.ralnofen.salimbahanan;

final class Audio208311$17
implements TrackDetailsCallback {

	Audio208311$17(final Audio208311 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio208311 audio;
	final AudioItem item;

	@Override
	public final void onTrackDetails(final TrackDetails results) {
		audio.removeDialog(Audio208311.DIALOG_GETTING_TRACK_INFO);
		Audio208311.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (results != null) {
			audio.trackInfoArtist = results.artist;
			audio.trackInfoAlbum = results.album;
			audio.trackInfoYear = results.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio208311.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio208311.hideRefreshing(audio);
		audio.showDialog(Audio208311.DIALOG_TRACK_INFO);
	}


}
