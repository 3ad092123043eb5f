/*
 * Shows the track-info dialog using only the item's title and description, with every other field
 * set to an empty string, after dismissing the progress dialog. Unlike Audio208311$17, it calls
 * hideRefreshing before the fields are filled.
 */
package com.ralnofen.salimbahanan;

final class Audio208311$18
implements Runnable {

	Audio208311$18(final Audio208311 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio208311 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(Audio208311.DIALOG_GETTING_TRACK_INFO);
		Audio208311.clearTrackInfo(audio);
		Audio208311.hideRefreshing(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio208311.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio208311.DIALOG_TRACK_INFO);
	}


}
