/*
 * fetch points a MediaMetadataRetriever at the remote URI and lets readTags turn what it finds
 * into a ShoutcastMetadata.
 */
package com.ralnofen.salimbahanan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata fetch(String uri) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The empty map sends no extra request headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
		return readTags(retriever);
	}
}
