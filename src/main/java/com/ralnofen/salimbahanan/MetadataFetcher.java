/*
 * Non-instantiable holder of a Listener that gets parsed metadata, or an error's HTML body and
 * status code.
 */
package com.ralnofen.salimbahanan;

/**
 * Fetches a stream's metadata for the other form of the track-info flow.
 */
public final class MetadataFetcher {

	private MetadataFetcher() {
	}

	public interface Listener {
		void onMetadata(ShoutcastMetadata metadata);

		void onError(String htmlBody, int statusCode);
	}
}
