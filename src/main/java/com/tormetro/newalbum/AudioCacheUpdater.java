/*
 * Takes the map for the named file from the registry when there is one, so a map in memory and its
 * file agree, and otherwise reads or creates a map just for this write. Requests run one at a time
 * on the service's worker thread.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one.
 * SET_DOWNLOADED marks KEY cached at PATH in the cache AUDIO_CACHE_FILENAME (the registered map,
 * else the file, else a new map) and writes that file. The result goes out as a local broadcast
 * under com.tormetro.newalbum.AudioCacheUpdater.broadcast. (SAVED or ERROR) carrying the
 * request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shown before the action check, so even a request that is then ignored puts the service
        // in the foreground.
        AudioCacheSaver.showNotification(this);

        // Any other action returns here without a reply broadcast.
        if (!"com.tormetro.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tormetro.newalbum.extra.KEY");
        String result = "ERROR";

        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            // Fallback order: the registered map, then the file on disk, then an empty map for a
            // first write.
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);

            // Path, then the cached flag, then the state, so a listener told of DOWNLOADED finds
            // the path and flag already set.
            cache.setPath(key, intent.getStringExtra("com.tormetro.newalbum.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            cache.write(file);
            result = "SAVED";
        } catch (IOException e) {
        }

        AudioCacheSaver.reply(this, "com.tormetro.newalbum.AudioCacheUpdater.broadcast." + result, intent);
    }
}
