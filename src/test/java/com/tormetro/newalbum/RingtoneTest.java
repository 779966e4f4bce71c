/*
 * These Robolectric tests start Audio609036 through Host, choose items from a row's context menu,
 * and let the queued work finish with Host.deliver. They then check the outcome in three places:
 * RingtoneManager's default sound URI for each type, the rows that MediaStoreProvider keeps in
 * memory, and the copied files, whose bytes must match the asset or the served body. setUp puts
 * every gate in its passing state: storage mounted, storage permission granted and write-settings
 * allowed. Single tests lower a gate to reach a dialog or a toast. A receiver collects each
 * RINGTONE_SET or ERROR broadcast, in order, into results.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A row's context menu sets its track as the ringtone, notification or alarm sound, through
 * the write-settings and storage-permission steps, and SetRingtoneService copies and sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();
    /**
     * Holds each broadcast action without the SERVICE prefix, in arrival order, so a whole run can
     * be compared as one string.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Shared prefix of the service's action names and extra keys, ending in a dot;
     * "com.tormetro.newalbum.SetRingtoneService.ERROR" is stored as "ERROR".
     */
    private static final String SERVICE = "com.tormetro.newalbum.SetRingtoneService.";

    @Before
    public void setUp() {
        // Requests for the "media" authority go to mediaStore, so media store inserts land in its
        // list and its ids.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring cuts exactly the prefix length; for RINGTONE_SET this leaves
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void rowMenuSetsTheTrackAsRingtoneNotificationAndAlarmSound() throws IOException {
        Audio609036 activity = Host.startScreen();

        // Rows count from 0; the assertions below show row 0 plays track01.wav and row 1 plays
        // track02.wav.
        Host.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // Each choice is delivered before the next one, so the three requests are handled one
        // after another and their broadcasts arrive in the same order.
        Host.deliver();
        Host.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        Host.deliver();
        Host.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_alarm_sound);
        Host.deliver();

        // Each sound type gets its own copy in its own public folder, so track01.wav is checked
        // once under Ringtones and once under Notifications.
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track01.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track01.wav");
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track02.wav");
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void writeSettingsAndStoragePermissionAnswersCarryOnOrDropTheRequest() throws IOException {
        // Both gates start closed, so the write-settings dialog comes first and the storage
        // request follows it.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio609036 activity = Host.startScreen();

        // Refused on the settings screen: the request is dropped, even if allowed later.
        Intent settings = openWriteSettings(activity, 0);
        // A cancelled return from the settings screen ends this request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The same settings intent now returns OK with writing allowed, yet nothing is started, so
        // the earlier cancel is final for that request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Allowed: the storage permission is asked next, with the menu group as request code.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        settings = openWriteSettings(activity, 0);
        // Writing is allowed only after the dialog has opened, so the screen sees the grant only
        // when the result comes back.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Request code 3 is the menu group the request carries; once the request is denied, the
        // alarm is never set.
        answerStoragePermission(activity, 3, PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // With the rationale due, its dialog asks first and its OK button requests the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Host.chooseFromRowMenu(activity, 1, R.string.audio_context_menu_alarm_sound);
        Host.deliver();
        clickPositive(activity, R.string.file_save_permission_request);
        answerStoragePermission(activity, 3, PackageManager.PERMISSION_GRANTED);
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track02.wav");
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() {
        Audio609036 activity = Host.startScreen();
        // This is the list the screen reads its rows from; it is changed in place, so the screen
        // sees the changes when a later choice is handled.
        List<AudioItem> items = Audio609036_PlaylistManager.getCurrentPlaylist().items;

        // With storage read-only, the request stops at a toast that names the sound type, here the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Host.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        Host.deliver();
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 0 becomes a live stream, which cannot be copied, so choosing it gives the
        // live-stream toast.
        items.set(0, new AudioItem("http://localhost/live", "Live", "", AudioItem.ItemType.STREAM));
        Host.chooseFromRowMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        Host.deliver();
        assertToast(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)));

        // The menu is opened on a phone; the choice is made once the device has no telephony.
        String ringtone = activity.getString(R.string.audio_context_menu_ringtone);
        AlertDialog menu = Host.openRowMenu(activity, 1);
        // The menu was built while the device was a phone, so it still offers the ringtone. Only
        // the later choice sees that there is no telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(menu).clickOnItem(Host.indexOf(menu, ringtone));
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // A menu built with no telephony leaves the ringtone out, so indexOf returns -1.
        assertEquals(-1, Host.indexOf(Host.openRowMenu(activity, 1), ringtone));

        // The row's track has left the list by the time it is chosen.
        menu = Host.openRowMenu(activity, 2);
        // Clearing from index 2 leaves only rows 0 and 1, so row 2 no longer has a track when its
        // item is clicked.
        items.subList(2, items.size()).clear();
        shadowOf(menu).clickOnItem(Host.indexOf(menu, activity.getString(R.string.audio_context_menu_alarm_sound)));
        assertToast(activity.getString(R.string.error_could_not_get_selected_item));

        // After the last deliver, no choice above has produced a service broadcast.
        Host.deliver();
        assertTrue(results.isEmpty());
    }

    @Test
    public void serviceCopiesUrlItemsAndReportsAFailedStepAsError() throws Exception {
        // Responses are served in the order they are queued: the first request gets the WAV body
        // and the second gets 404.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/x-wav").setBody("RIFF tone"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            startService(new AudioItem(server.url("/tones/web.wav").toString(), "Web", "",
                    AudioItem.ItemType.URL), RingtoneManager.TYPE_NOTIFICATION);
            // The copy is named after the last segment of the URL path ("web.wav") and goes into
            // the folder for the sound type.
            File web = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                    "web.wav");
            assertEquals(web.getPath(), mediaStore.data(
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
            assertEquals("RIFF tone", new String(Files.readAllBytes(web.toPath()), "UTF-8"));

            // The 404 answer fails the download, so the alarm is not set and the service
            // broadcasts ERROR.
            startService(new AudioItem(server.url("/tones/gone.wav").toString(), "Gone", "",
                    AudioItem.ItemType.URL), RingtoneManager.TYPE_ALARM);
        } finally {
            // The server is shut down before the asset case, which makes no network request.
            server.shutdown();
        }
        // No asset named missing.wav is packaged, so this step also ends in ERROR. The alarm stays
        // unset, and the provider returns null for a null URI.
        startService(new AudioItem("missing.wav", "Missing", "", AudioItem.ItemType.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("[RINGTONE_SET, ERROR, ERROR]", results.toString());
    }

    /** Starts the service as the screen does. */
    private void startService(AudioItem item, int soundType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Extra keys use the same prefix as the actions, e.g. SERVICE + "AUDIO_ITEM".
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", soundType);
        app.startService(intent);
        Host.deliver();
    }

    /**
     * Sets the write-settings app-op for this app's uid and package. In these tests MODE_ALLOWED
     * skips the write-settings dialog and MODE_ERRORED makes the screen show it.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Chooses the row's alarm sound, then OK in the write-settings dialog; the screen it opens. */
    private Intent openWriteSettings(Audio609036 activity, int row) {
        Host.chooseFromRowMenu(activity, row, R.string.audio_context_menu_alarm_sound);
        Host.deliver();
        // The dialog is checked by its message before OK is pressed, so a different dialog fails
        // here rather than later.
        clickPositive(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must open the system's write-settings page for this package, e.g. the data
        // "package:com.tormetro.newalbum" when that is the package name.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        return settings.intent;
    }

    /** Answers the screen's storage permission request as the system's permission dialog does. */
    private void answerStoragePermission(Audio609036 activity, int requestCode, int answer) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // requestCode identifies which request this is; the tests pass 3 for the alarm-sound
        // group.
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, names);
        // A granted permission is granted on the application before the result arrives, so a
        // permission check made while handling the result agrees with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(names);
        }
        // The result carries the names and one answer for each name, in the same order, as the
        // permission result extras do.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { answer }));
        Host.deliver();
    }

    private static void clickPositive(Audio609036 activity, int message) {
        // The latest dialog is taken to be the support-library AlertDialog the screen just showed;
        // any other kind fails the cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.deliver();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The sound is the media store row of the asset's copy in the folder. */
    private void assertSound(int soundType, String folder, String asset) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        // The sound's URI must resolve to a provider row whose DATA column is the path of the
        // copy; a missing URI gives null and fails the comparison.
        assertEquals(file.getPath(), mediaStore.data(RingtoneManager.getActualDefaultRingtoneUri(app, soundType)));
        // Compares the whole file, byte for byte, with the packaged asset.
        assertArrayEquals(app.getAssets().open(asset).readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    /** Android's media store, as far as sounds use it: rows kept in memory. */
    public static class MediaStoreProvider extends ContentProvider {

        /**
         * Position i holds the row with id i + 1.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        String data(Uri uri) {
            return uri == null ? null : rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so the first insert returns id 1 and ids
            // match positions plus one.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert and the data lookup are modelled; a query gets no cursor, and update and
            // delete change nothing and report zero rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
