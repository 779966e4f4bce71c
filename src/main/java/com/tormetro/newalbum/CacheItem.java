/*
 * Plain mutable record with no logic of its own: every field is public and set by its users. A
 * fresh item has empty name and path, state NONE, and zero progress and position.
 */
package com.tormetro.newalbum;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its key (the track's uri, also called
 * the file): where the download is stored, what is being done with it, whether it is on disk, the
 * bytes downloaded so far and the position to resume playback from.
 */
public class CacheItem {

    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public String path = "";
    public ItemState state = ItemState.NONE;
    public boolean downloaded;
    public int progress;
    public int position;

    /**
     * The item given for a key that the cache does not hold.
     */
    public static CacheItem createEmpty() {
        // A new object on each call, so changing it never alters a shared default.
        return new CacheItem();
    }
}
