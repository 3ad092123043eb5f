/*
 * Receives metadata-fetch results for one item. Metadata is passed to Audio208311.showTrackInfo
 * with that item. An error with status -3 or -1 stores its HTML body in lastBadHtml, and any other
 * status is ignored.
 */
package com.ralnofen.salimbahanan;

final class Audio208311$16
implements MetadataFetcher.Listener {

	Audio208311$16(final Audio208311 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio208311 audio;
	final AudioItem item;

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		Audio208311.showTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onError(final String htmlBody, final int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				audio.lastBadHtml = htmlBody;
				break;
			default: break;
		}
	}


}
