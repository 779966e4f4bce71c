/*
 * Saves a registered in-memory cache to app-private storage. It also holds two helpers the other
 * cache services share: a foreground notification, and a reply broadcast that copies the request's
 * extras, so a receiver can tell which request a result answers.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered under FILENAME to the app file of that name.
 * The result goes out as a local broadcast under com.tormetro.newalbum.AudioCacheSaver.broadcast.
 * (SAVED or ERROR) carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService (API 26 and up) must show a notification at
     * once. It goes away when the service stops.
     */
    static void showNotification(Service service) {
        // Each call takes a new id from IdGenerator and uses the "audio_cache" channel, which on
        // API 26 and up must exist before the notification can show.
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Sends a request's result as a local broadcast that carries the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver match the reply to its request, for instance by
        // FILENAME.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shown first, before any file work, so the foreground notification goes up as soon as the
        // service starts handling the request.
        showNotification(this);
        String fileName = intent.getStringExtra("com.tormetro.newalbum.extra.FILENAME");
        // Only a registered map can be saved; a name with no map reports ERROR without touching
        // the file.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts at ERROR and changes only after a successful write, so a missing map and a failed
        // write both report ERROR.
        String result = "ERROR";

        if (cache != null) {
            try {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        AudioCacheSaver.reply(this, "com.tormetro.newalbum.AudioCacheSaver.broadcast." + result, intent);
    }
}
