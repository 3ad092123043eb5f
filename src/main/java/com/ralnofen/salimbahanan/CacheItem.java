/*
 * Holds one track's cache record as package fields that CacheStore changes: the downloaded flag,
 * its CacheState, the file path (empty by default) and the download progress.
 */
package com.ralnofen.salimbahanan;

/**
 * What the cache knows of one track: where its file goes, whether it is there, and what is
 * happening to it.
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	boolean downloaded;
	CacheState state = CacheState.NONE;
	String path = "";
	int progress;

	/**
	 * A fresh item that knows nothing, for a key the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
