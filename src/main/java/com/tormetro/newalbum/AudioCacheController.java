/*
 * Operations a bound screen uses to drive the audio cache by key: start or delete downloads, read
 * an item's record or file path, and update its status, stickiness or saved playback position.
 */
package com.tormetro.newalbum;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache once it is bound to it. AudioCacheService implements it.
 */
public interface AudioCacheController {

    boolean downloadFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.ItemState status);

    void setSticky(String key, boolean sticky);

    void setPlaybackPosition(String key, int position);
}
