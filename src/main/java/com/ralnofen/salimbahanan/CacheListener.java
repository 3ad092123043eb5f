/*
 * Callback a CacheStore calls with a key and its new state.
 */
package com.ralnofen.salimbahanan;

/**
 * Told of every change of a cache item's state.
 */
public interface CacheListener {

	void onStateChanged(String key, CacheItem.CacheState state);
}
