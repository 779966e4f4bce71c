/*
 * Runs on the IntentService worker thread, one intent at a time, which keeps the blocking network
 * and file copy off the main thread. The intent carries the AudioItem, an optional asset folder
 * and a RingtoneManager type. action starts as the error broadcast and switches to success only
 * after the default sound is set. Any IOException along the way therefore leaves the error action
 * in place, and exactly one broadcast goes out per intent.
 */
package com.tormetro.newalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that makes a playlist track the default ringtone, notification or alarm sound.
 * It copies the track (an asset under the playlist folder, or a url item over HTTP) into the
 * public Ringtones, Notifications or Alarms folder, adds the copy to the media store as that kind
 * of sound and sets it with RingtoneManager. The result goes out as the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AudioItem item = intent.getParcelableExtra("com.tormetro.newalbum.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.tormetro.newalbum.SetRingtoneService.AUDIO_FOLDER");
        // When the type extra is missing, the sound is set as the ringtone.
        int soundType = intent.getIntExtra("com.tormetro.newalbum.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String action = "com.tormetro.newalbum.SetRingtoneService.ERROR";
        try {

            InputStream in;
            String mimeType;

            // Asset paths are relative to the playlist folder when one is set, as in the screen.
            if (item.isAsset()) {
                String assetSrc = item.uri;
                // An empty folder is treated the same as no folder, so the asset opens from the
                // assets root. Example: folder "album" and uri "a.mp3" open "album/a.mp3".
                if (folder != null && !"".equals(folder)) {
                    assetSrc = folder + "/" + assetSrc;
                }
                in = getAssets().open(assetSrc);
                // The MIME type is guessed from the file extension alone; the asset's content is
                // not read for this.
                mimeType = URLConnection.guessContentTypeFromName(assetSrc);
            } else {
                // An HTTP error answer throws here.
                URLConnection connection = new URL(item.uri).openConnection();
                in = connection.getInputStream();
                mimeType = connection.getContentType();
            }

            // Any type other than notification or alarm, including the ringtone default, is copied
            // into the Ringtones folder.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (soundType == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (soundType == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // below throws FileNotFoundException, an IOException, and the error broadcast goes
            // out.
            dir.mkdirs();
            // The copy is named after the uri's last path segment, so two tracks with the same
            // segment write to the same file. The delete below matches on that same path.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // The nested finally blocks close the output before the input. They also close the
            // input when opening the output throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // The copy runs in 8 KiB chunks. read can return fewer bytes than the buffer
                    // holds and returns -1 at the end, so only count bytes are written each time.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // A row left from an earlier copy to the same path is replaced.
            ContentResolver resolver = getContentResolver();
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

            ContentValues values = new ContentValues();
            // This path is what the delete above matches on, so the next copy to the same file
            // finds this row.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // For the three known types, exactly one of these flags is true. IS_MUSIC is stored as
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // No row means no sound to set: a null uri would clear the default instead.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, soundType, uri);
                action = "com.tormetro.newalbum.SetRingtoneService.RINGTONE_SET";
            }

        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        // Sent for every outcome. Receivers tell success from failure by the action alone, because
        // the intent has no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));

    }

}
