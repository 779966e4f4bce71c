/*
 * Tests the playlist two ways: first through launched album screens, where the playlist manager
 * expands, saves and reloads the list file, then on Playlist objects built directly. titles reads
 * the list from the RecyclerView's adapter, saveFile writes a one-track file in the saved format,
 * and playlist builds numbered asset lists whose id decides isSameAs. The expansion test serves
 * .m3u and .pls bodies from a MockWebServer, one response per request, in order.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The expandable playlist and the "go to current track" menu through the album screen, then the
 * playlist rules they rest on: play order under each repeat and shuffle mode, isSameAs, the saved
 * file's round trip, .m3u and .pls expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "Audio609036_playlist.json";
    /**
     * The four titles the screen shows after every expansion.
     */
    private static final String EXPANDED = "First Tone, Second Tone, Third Tone, Fourth Tone";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns an empty string while there is no adapter or playlist yet, so await conditions fail
     * instead of throwing.
     */
    private static String titles(Audio609036 activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        Playlist playlist = (adapter != null) ? ((PlaylistAdapter) adapter).playlist : null;
        List<String> titles = new ArrayList<>();
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return String.join(", ", titles);
    }

    /**
     * Writes through PlaylistFile, so a launch soon after treats the file as fresh; returns the
     * file's path.
     */
    private static File saveFile(Context context) throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(context).setTracks(new String[] { "track01.wav" },
                new String[] { "Saved Tone" }, new String[] { "" }, new String[] { "asset" }).build();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        return context.getFileStreamPath(FILE);
    }

    /**
     * Files, titles and descriptions are all "t0" to "t(size-1)", so lists differ only in id and
     * size.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Album").setTracks(files, files, files, types).build();
    }

    @Test
    public void albumExpandsOnFirstStartThenReloadsSavesAndRefreshes() throws Exception {
        ActivityController<Audio609036> screen = Host.launchScreen();
        Audio609036 activity = screen.get();
        // First start: no saved file, so the arrays are expanded (the .m3u's tracks in its place) and saved.
        assertEquals(EXPANDED, titles(activity));
        File file = activity.getFileStreamPath(FILE);
        // The save after expansion is asynchronous, so the file's appearance is awaited.
        assertTrue(Host.await(file::exists));

        // onStop saves; onRestart after a save reloads the file.
        assertTrue(file.delete());
        // The file was deleted first, so its return shows that stop saved it.
        screen.stop();
        Host.deliver();
        assertTrue(file.exists());
        // A different file is written before restart, so the reload shows "Saved Tone".
        saveFile(activity);
        screen.restart();
        assertTrue(Host.await(() -> titles(activity).equals("Saved Tone")));

        // Refresh expands again with progress on its item, which PLAYLIST_EXPANDED or ERROR_EXPANDING hides.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The progress is the refresh item's action view, present until the expansion's result
        // arrives.
        assertNotNull(refresh.getActionView());
        assertTrue(Host.await(() -> titles(activity).equals(EXPANDED) && refresh.getActionView() == null));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // An ERROR_EXPANDING broadcast alone hides the progress once the main looper runs; the
        // refresh still in flight is delivered afterwards.
        Host.broadcasts().sendBroadcast(
                new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.broadcast.ERROR")
                        .putExtra("com.tormetro.newalbum.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
        Host.deliver();

        // A later start shows a file under 24 hours old as it is, and expands again for an older one.
        file = saveFile(activity);
        assertEquals("Saved Tone", titles(Host.launchScreen().get()));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A timestamp of 1 makes the file far older than 24 hours, so the next start expands
        // again.
        Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1")
                .getBytes(StandardCharsets.UTF_8));
        Audio609036 later = Host.launchScreen().get();
        assertTrue(Host.await(() -> titles(later).equals(EXPANDED)));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio609036 activity = Host.startScreen();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("album", 3);
        // With no current track, a manual next starts at index 0; with repeat off, previous from 0
        // fails.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With repeat off, a track ending at the last index does not advance, and the index stays
        // 2.
        assertFalse(playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps index 2 when the track ends, but previous still moves to 1.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Repeat all wraps both ways: 2 to 0 when a track ends, and 0 to 2 on previous.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysCurrentTrackFirstThenEveryOtherOnce() {
        Playlist playlist = playlist("album", 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // shuffle puts the current index, 3, at the head of shuffleOrder.
        playlist.shuffle();
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>(Arrays.asList(3));
        // With repeat off, manual next walks shuffleOrder until it ends, so the visited order
        // equals shuffleOrder and covers 0 to 4 once each.
        while (playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.shuffleOrder, played);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all restarts the order at its head, 3.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        // A sixth item makes the next advance rebuild the order with six entries.
        playlist.items.add(AudioItem.empty());
        playlist.next(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(6, playlist.shuffleOrder.size());
    }

    @Test
    public void sameListMeansSameId() {
        // The same id with different sizes counts as the same list; a different id or null does
        // not.
        assertTrue(playlist("album", 2).isSameAs(playlist("album", 3)));
        assertFalse(playlist("album", 2).isSameAs(playlist("other", 2)));
        assertFalse(playlist("album", 2).isSameAs(null));
    }

    @Test
    public void savedFileReadsBackTheSamePlaylist() throws Exception {
        Playlist playlist = playlist("album", 3);
        // Every saved field gets a non-default value, so the round trip checks each one.
        playlist.items.get(1).artist = "Band";
        playlist.folder = "music";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlayerState.Paused;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("saved.json", 0))) {
            saved.write(out);
        }

        // load fills a fresh PlaylistFile; FINISHED and the same timestamp show it read the whole
        // file.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "saved.json");
        assertEquals(Playlist.PlaylistFile.State.FINISHED, file.state);
        assertEquals(saved.timestamp, file.timestamp);
        Playlist loaded = new Playlist(file, app);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList("album", "Album", "music", "ALL_TRACKS", "SHUFFLE", "Paused", 1),
                Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.repeatMode.name(),
                        loaded.shuffleMode.name(), loaded.playerState.name(), loaded.getCurrentIndex()));
    }

    @Test
    public void playlistEntriesExpandIntoTheirTracks() throws Exception {
        MockWebServer server = new MockWebServer();
        // In the .m3u, each #EXTINF gives a duration and a title; -1 makes a STREAM, an entry
        // without #EXTINF takes its file name as title, and relative paths resolve against the
        // list's URL.
        server.enqueue(new MockResponse().setBody(
                "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://radio.example/live\n\nplain.mp3\n"));
        // .pls entries are listed out of order and come out by their number: File1 with Length -1
        // becomes a STREAM titled Live, and File2 has no title.
        server.enqueue(new MockResponse().setBody(
                "[playlist]\nNumberOfEntries=2\nFile2=two.mp3\nTitle1=Live\nFile1=http://radio.example/;\nLength1=-1\n"));
        // This response answers the later request for gone.m3u.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        String base = server.url("/lists/").toString();

        // more_tones.m3u is not a URL and expands from the app's assets; each expanded track takes
        // its entry's description.
        Playlist playlist = new Playlist.PlaylistBuilder(app).addTracks(
                new String[] { base + "a.m3u", "more_tones.m3u", base + "b.pls" },
                new String[] { "A", "More", "B" }, new String[] { "a", "more", "b" },
                new String[] { "playlist", "playlist", "playlist" }).build();
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            tracks.add(item.uri + " " + item.title + " " + item.type + " " + item.description);
        }
        assertEquals(Arrays.asList(base + "song.mp3 Song URL a", "http://radio.example/live Radio STREAM a",
                base + "plain.mp3 plain.mp3 URL a", "track03.wav Third Tone ASSET more",
                "track04.wav Fourth Tone ASSET more", "http://radio.example/; Live STREAM b",
                base + "two.mp3 two.mp3 URL b"), tracks);

        // When an entry fails to expand, the whole build returns null.
        assertNull(new Playlist.PlaylistBuilder(app).addTracks(new String[] { base + "gone.m3u" },
                new String[] { "Gone" }, new String[] { "" }, new String[] { "playlist" }).build());
        server.shutdown();
    }
}
