/*
 * Points a metadata retriever at the asset's byte range inside the resource file, and lets
 * MetadataTask turn the tags into a ShoutcastMetadata.
 */
package com.ralnofen.salimbahanan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata fetch(AssetFileDescriptor fd) throws IOException {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			// Closed even when reading fails, so the descriptor belongs to this task once handed
			// in.
			fd.close();
		}
	}
}
