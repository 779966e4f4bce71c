/*
 * Both checks read the storage state from Environment on every call and keep nothing. The answer
 * therefore follows mounts and unmounts at once.
 */
package com.tormetro.newalbum;

import android.os.Environment;

/**
 * Whether tracks can be cached now. Cached files live on external storage, so both answers come
 * from its state: the app has no switch of its own that turns the cache off.
 */
public class CacheSettings {

    /**
     * True while the cache folder can be written, so queued downloads may be restarted.
     */
    public static boolean isEnabled() {
        return isStorageReady();
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
