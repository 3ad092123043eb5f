/*
 * Maps track addresses to CacheItem records. Each getter reads one field of a key's item, each
 * setter changes one or two, and setListener holds the CacheListener that is told of state
 * changes.
 */
package com.ralnofen.salimbahanan;

/**
 * The audio cache: an item for each track, keyed by its address.
 */
public interface CacheStore {

	CacheItem getItem(String key);

	/**
	 * The absolute path of the folder the downloaded files go to.
	 */
	String getCacheDirPath();

	void setListener(CacheListener listener);

	boolean hasItem(String key);

	/**
	 * True when the item's file has been downloaded.
	 */
	boolean isCached(String key);

	CacheItem.CacheState getState(String key);

	String getFilePath(String key);

	String getFileName(String key);

	/**
	 * A path in the cache folder for the key's file.
	 */
	String generatePath(String key);

	void setProgress(String key, int progress);

	void setProgressAndState(String key, int progress, CacheItem.CacheState state);

	void setState(String key, CacheItem.CacheState state);

	void setPath(String key, String path);

	void setDownloaded(String key, boolean downloaded);
}
