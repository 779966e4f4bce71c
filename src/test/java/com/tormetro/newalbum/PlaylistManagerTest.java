/*
 * Runs Audio609036_PlaylistManager through startService and records every local broadcast it
 * sends, as the action's last part plus any STATUS extra. listen registers the receiver and clears
 * the static current playlist before each test, because the tests set and read that playlist
 * through static methods. run clears the record, starts one intent, lets Host deliver the work and
 * joins what arrived, so one string is the outcome of one request.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio609036_PlaylistManager on its own, driven by its intents as Android delivers them:
 * LOAD, EXPAND, SAVE and CANCEL, the status in its preferences and its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are PREFIX plus "action." or "broadcast." plus a name; extras use the separate
     * EXTRA prefix.
     */
    private static final String PREFIX = "com.tormetro.newalbum.Audio609036.PlaylistManager.";
    private static final String EXTRA = "com.tormetro.newalbum.PlaylistManager.extra.";
    private static final String FILE = "Audio609036_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts PREFIX and "broadcast." (10 characters), so a broadcast ERROR with STATUS
                // ERROR_SAVING is recorded as "ERROR ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio609036_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action, String fileName) {
        // The component names the manager class, and the action selects the request it handles.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio609036_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent load(long maxAge) {
        return request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Runs one request as Android would and returns what the manager broadcast.
     */
    private String run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        Host.deliver();
        return String.join(", ", broadcasts);
    }

    private static Playlist album() {
        return new Playlist.PlaylistBuilder("album", "Album").setTracks(new String[] { "a.wav", "b.wav" },
                new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", "url" }).build();
    }

    @Test
    public void loadsFreshFileAndReportsStaleMissingAndUnreadableOnes() throws Exception {
        // 86400000 ms is 24 hours; with no file the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(86400000L)));

        Playlist saved = album();
        Audio609036_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", run(request("SAVE", FILE)));

        Audio609036_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, Audio609036_PlaylistManager.readStatus(app));
        assertEquals(saved.items, Audio609036_PlaylistManager.getCurrentPlaylist().items);

        // After 20 ms the saved file is older than the 10 ms limit, so it reports STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(10L)));

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // With max age 0, content that is not a playlist reports ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(0L)));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutPlaylistOrNameFail() {
        assertEquals("ERROR ERROR_EXPANDING", run(request("EXPAND", FILE)));
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE", FILE)));
        Audio609036_PlaylistManager.setCurrentPlaylist(album());
        // An empty file name fails the save even when a playlist is set.
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE", "")));
    }

    @Test
    public void cancelBeforeQueuedLoadRunsGivesCancelledLoading() {
        // The CANCEL reaches the instance directly, before the LOAD is queued, so that load
        // reports CANCELLED_LOADING, and this status also stays in the preferences.
        Audio609036_PlaylistManager manager = Host.service(Audio609036_PlaylistManager.class);
        manager.onStartCommand(request("CANCEL", null), 0, 0);
        assertEquals("ERROR CANCELLED_LOADING", run(load(0L)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio609036_PlaylistManager.readStatus(app));
    }

    /**
     * An expand counts as loading and as saving, and as a run.
     */
    @Test
    public void statusInPreferencesTellsWhatIsRunning() {
        // The manager's preferences file is PREFIX without its trailing dot; writing EXPANDING
        // there directly sets the status that the four static checks read.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio609036_PlaylistManager.isLoading(app) && Audio609036_PlaylistManager.isSaving(app)
                && Audio609036_PlaylistManager.isExpanding(app) && Audio609036_PlaylistManager.isRunning(app));
    }
}
