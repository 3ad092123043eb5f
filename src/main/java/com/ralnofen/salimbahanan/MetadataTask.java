/*
 * Subclasses supply fetch for one source. doInBackground runs it on a worker thread and turns null
 * or any thrown error into ShoutcastMetadata.empty(), so onPostExecute always hands the listener a
 * value on the main thread.
 */
package com.ralnofen.salimbahanan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to its listener, empty() when
 * there is none to be had.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastMetadata> {

	public interface Listener {
		void onMetadataReady(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected final ShoutcastMetadata doInBackground(P... sources) {
		try {
			ShoutcastMetadata metadata = fetch(sources[0]);
			return metadata != null ? metadata : ShoutcastMetadata.empty();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return ShoutcastMetadata.empty();
		}
	}

	protected abstract ShoutcastMetadata fetch(P source) throws IOException;

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (listener != null) {
			listener.onMetadataReady(metadata);
		}
	}

	/**
	 * The file's own tags, title, artist, album and year, as the song title.
	 */
	static ShoutcastMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
		StringBuilder tags = new StringBuilder();
		int[] keys = {
			MediaMetadataRetriever.METADATA_KEY_TITLE,
			MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_YEAR
		};
		try {
			for (int key : keys) {
				String value = retriever.extractMetadata(key);
				if (value != null && value.trim().length() > 0) {
					// Joins non-blank tags in key order: title Song, no artist, album LP and year
					// 1999 give Song / LP / 1999.
					tags.append(tags.length() > 0 ? " / " : "").append(value.trim());
				}
			}
		} finally {
			// Released even if extraction throws, so callers must not use the retriever after
			// this.
			retriever.release();
		}
		return tags.length() > 0 ? ShoutcastMetadata.withSongTitle(tags.toString()) : ShoutcastMetadata.empty();
	}
}
