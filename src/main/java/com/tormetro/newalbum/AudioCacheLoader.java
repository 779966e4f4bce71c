/*
 * Restores a saved cache from disk on the service's worker thread and publishes it in
 * AudioCacheService's registry, so later lookups by the same file name find it.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app file FILENAME into a new cache map and registers it under that
 * name. The result goes out as a local broadcast under
 * com.tormetro.newalbum.AudioCacheLoader.broadcast. (LOADED, FILE_NOT_FOUND or ERROR)
 * carrying the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");
        String result;

        try {
            // The file name also serves as the registry key; registerCache is reached only when
            // the read succeeds, so a failed load leaves the registry as it was.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        AudioCacheSaver.reply(this, "com.tormetro.newalbum.AudioCacheLoader.broadcast." + result, intent);
    }
}
