/*
 * Exercises AudioCacheService and the services it starts, downloading from a local MockWebServer
 * and recording every AudioCache broadcast. Tests send DOWNLOAD and DELETE intents or call the
 * service directly. Host then delivers the started services and awaits broadcasts, and the tests
 * check the cache map, the files on disk, item states and the saved cache files. Further tests
 * cover changes made during a save and a saved cache loaded at screen start with an older file
 * merged in. Others cover downloads recorded under another cache file and the screen's
 * context-menu row actions.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.tormetro.newalbum.CacheItem.ItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The audio cache: AudioCacheService's DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE with the
 * downloader, saver, loader and updater it starts, and the screen's row actions that use it (menu
 * groups 11, 12, 19). HTTP comes from a local MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String EXTRA = "com.tormetro.newalbum.extra.";
    /**
     * Each song() call enqueues exactly one response, so the request count shows how many
     * downloads reached the server.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache registry is process-wide; each test is a fresh process.
        for (String name : new String[] { "audio_cache.dat", "Audio609036_cache.dat", "other.dat" })
            AudioCacheService.registerCache(name, null);
        server.start();
        // Downloads are made with storage mounted. The error test later removes it to see
        // downloadFile refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" })
            filter.addAction("com.tormetro.newalbum.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    private String song(String path) {
        // The body is RIFF followed by the path, so a cached file's content shows which request
        // filled it. The returned URL points at that path.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav").setBody("RIFF" + path));
        return server.url(path).toString();
    }

    private Intent command(String action, String uri) {
        return new Intent("com.tormetro.newalbum.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolderOnce() throws Exception {
        String uri = song("/music/one.wav");
        app.startService(command("DOWNLOAD", uri));
        Host.deliver();

        AudioCacheService cache = Host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(uri));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        // The file is named after the URI's last path segment and sits inside the map's cache
        // folder.
        assertEquals(new File(cache.cacheMap.getCacheDir(), "one.wav"), file);
        assertEquals("RIFF/music/one.wav", read(file));
        assertTrue(cache.isCached(uri));
        // The Accept header shows that the download asks for audio.
        assertEquals("audio/*", server.takeRequest().getHeader("Accept"));

        app.startService(command("DOWNLOAD", uri));
        Host.deliver();
        // A second DOWNLOAD of a cached URI only broadcasts ALREADY_IN_CACHE, and the request
        // count staying at 1 confirms no fetch was made.
        assertEquals("ALREADY_IN_CACHE", actions().get(2));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void requestThatStartsNoDownloaderLeavesTheForegroundHoldAsItWas() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // With audio_cache.dat as the current file, each download is followed by a save, which the
        // test awaits through SAVED.
        cache.switchCache("audio_cache.dat", false);
        String uri = song("/one.wav");
        cache.downloadFile(uri);
        assertTrue(Host.await(() -> actions().contains("SAVED")));
        broadcasts.clear();
        // The repeated URI starts no downloader, yet the new download after it must still end with
        // the foreground hold released.
        cache.downloadFile(uri);
        String later = song("/two.wav");
        cache.downloadFile(later);
        assertTrue(Host.await(() -> actions().contains("SAVED")));
        assertEquals("ALREADY_IN_CACHE", actions().get(0));
        // Reading the saved file itself confirms the later download was written to disk.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).isCached(later));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadErrorsCancelAndMissingStorageCacheNothing() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The 404 and the HTML reply are used up in order by the two downloads that follow.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html/>"));
        String missing = server.url("/missing.mp3").toString();
        String page = server.url("/page.mp3").toString();
        cache.downloadFile(missing);
        cache.downloadFile(page);
        Host.deliver();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        // The FILE extra of each ERROR broadcast carries the reason, either the HTTP code or the
        // unexpected content type.
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "FILE").contains("HTTP 404"));
        assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(ItemState.ERROR, cache.getItem(page).state);
        // A failed download leaves neither a cache entry nor a file behind.
        assertFalse(cache.isCached(page) || new File(cache.getFilePath(page)).exists());

        // The system hands a CANCEL to the downloader at once, ahead of the download it queued.
        String cancelled = song("/cancelled.wav");
        cache.downloadFile(cancelled);
        Host.service(FileDownloader.class).onStartCommand(new Intent("com.tormetro.newalbum.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", cancelled).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 0);
        Host.deliver();
        assertEquals(ItemState.CANCELLED, cache.getItem(cancelled).state);
        // The count stays at two because the cancelled song's response is never requested.
        assertEquals(2, server.getRequestCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(song("/later.wav")));
        // With storage removed, downloadFile returns false and starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = song("/one.wav");
        String gone = song("/two.wav");
        String late = song("/three.wav");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.downloadFile(uri);
        cache.downloadFile(gone);
        // All three downloads are queued before a single deliver fetches them.
        cache.downloadFile(late);
        Host.deliver();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        app.startService(command("DELETE", uri));
        assertTrue(Host.await(() -> actions().contains("DELETED")));
        assertFalse(file.exists() || cache.isCached(uri));

        // A file that is already gone is cleared without a broadcast.
        assertTrue(new File(cache.getFilePath(gone)).delete());
        broadcasts.clear();
        assertTrue(cache.deleteCachedFile(gone));
        Host.deliver();
        assertFalse(cache.isCached(gone));
        assertEquals(0, broadcasts.size());

        // A delete that ends after the service is destroyed still clears its item.
        AudioCacheMap map = cache.cacheMap;
        File lateFile = new File(cache.getFilePath(late));
        assertTrue(cache.deleteCachedFile(late));
        cache.onDestroy();
        assertTrue(Host.await(() -> !lateFile.exists() && !map.isCached(late)));
    }

    @Test
    public void changeMadeWhileTheSaverWritesStaysPending() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.switchCache("audio_cache.dat", false);
        Host.deliver();
        cache.setItemStatus("http://example.invalid/a.mp3", ItemState.DOWNLOADED);
        // save starts the AudioCacheSaver. Its intent is then taken off the started list and run
        // by hand instead of through deliver.
        cache.save("audio_cache.dat");
        // The saver writes; its SAVED reply waits for the main thread while another item changes.
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setItemStatus("http://example.invalid/b.mp3", ItemState.DOWNLOADED);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(Host.await(() -> actions().contains("SAVED")));

        // Destroying the service saves what changed after the save started.
        cache.onDestroy();
        Host.deliver();
        // The file read back shows that b.mp3, changed after the save began, was written by the
        // save that onDestroy made.
        assertEquals(ItemState.DOWNLOADED, AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"))
                .getItem("http://example.invalid/b.mp3").state);
    }

    @Test
    public void savedCacheIsLoadedWithTheScreensOldCacheMergedIn() throws Exception {
        // This service is built outside Host, so it is a different instance from the one the
        // screen binds later.
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.setSticky("http://example.invalid/a.mp3", true);
        first.setItemStatus("http://example.invalid/a.mp3", ItemState.DOWNLOADED);
        first.setPlaybackPosition("http://example.invalid/a.mp3", 1500);
        // SAVE_CACHE goes straight to onStartCommand with start id 1 and names the file to write.
        first.onStartCommand(new Intent("com.tormetro.newalbum.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
        assertTrue(Host.await(() -> actions().contains("SAVED")));
        first.onDestroy();
        // The name is registered with null again once the first service is gone.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://example.invalid/b.mp3", true);
        File oldFile = app.getFileStreamPath("Audio609036_cache.dat");
        // The old screen cache marks only b.mp3 as cached.
        old.write(oldFile);

        // Binding the screen loads audio_cache.dat and folds Audio609036_cache.dat into it.
        Host.startScreen();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The old file being deleted shows that the merge has finished.
        assertTrue(Host.await(() -> !oldFile.exists()));
        assertEquals("audio_cache.dat", cache.currentFileName);
        CacheItem item = cache.getItem("http://example.invalid/a.mp3");
        assertTrue(item.downloaded);
        assertEquals(ItemState.DOWNLOADED, item.state);
        assertEquals(1500, item.position);
        // b.mp3 from the old file is now in the loaded map, next to a.mp3 with its state, position
        // and downloaded flag.
        assertTrue(cache.isCached("http://example.invalid/b.mp3"));
        // isNotFound reports the old cache name as absent once it has been merged and deleted.
        assertTrue(AudioCacheService.isNotFound(app, "Audio609036_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.switchCache("other.dat", false);
        String uri = song("/one.wav");
        cache.downloadFile(uri);
        // Switching back before the download ends means the result must still go to other.dat and
        // not to the now current cache.
        cache.switchCache("audio_cache.dat", false);
        assertTrue(Host.await(() -> actions().contains("DOWNLOADED")));

        AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(uri));
        // The file path comes from the other map, and its content is the body served for /one.wav.
        assertEquals("RIFF/one.wav", read(new File(other.getPath(uri))));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void rowActionsDownloadPlayAndDelete() throws Exception {
        Audio609036 screen = Host.startScreen();
        Playlist playlist = Audio609036_PlaylistManager.getCurrentPlaylist();
        // The web song is added at the end of the current playlist, so its row index is size minus
        // one.
        String uri = song("/web.wav");
        song("/web.wav"); // served again to row action 11
        playlist.items.add(new AudioItem(uri, "Web song", "", AudioItem.ItemType.URL));
        int index = playlist.size() - 1;
        AudioCacheService cache = Host.service(AudioCacheService.class);

        // Group 12 downloads the row's URI into the cache.
        screen.onContextItemSelected(row(12, index));
        assertTrue(Host.await(() -> cache.isCached(uri)));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Group 19 deletes the cached file and its entry.
        screen.onContextItemSelected(row(19, index));
        assertTrue(Host.await(() -> !file.exists() && !cache.isCached(uri)));

        // The shadow player gets one second of media info for this URI so playback can reach
        // Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen.onContextItemSelected(row(11, index));
        AudioService player = Host.service(AudioService.class);
        assertTrue(Host.await(() -> player.getState() == AudioService.PlayerState.Playing));
        // Playing through group 11 also leaves the URI cached and the player on that row.
        assertTrue(cache.isCached(uri));
        assertEquals(index, player.getPlaylist().getCurrentIndex());
    }

    private static RoboMenuItem row(int group, int index) {
        // The menu item's id carries the row index and its group id the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }
}
