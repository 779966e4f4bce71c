/*
 * Implementations get one call per change, carrying the item's new state.
 */
package com.tormetro.newalbum;

/**
 * Told by AudioCacheMap whenever the state of one of its items changes. file is the item's key.
 */
public interface StatusListener {

    void onStatusChanged(String file, CacheItem.ItemState status);
}
