/*
 * Drives AudioService through intents given to startService and Host.deliver, and records every
 * state and error message it broadcasts locally. Each test sets a playlist and sends actions such
 * as PLAY with a track index. It then advances the main looper's clock so that tracks play out or
 * fail. Finally it asserts on the state, the playlist index, the error count and the ordered list
 * of events. playFor, album and idle are also used by other test classes.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player service on its own, driven by its intents, with every MediaPlayer data source playing
 * for 65 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix of every extra key this test sends or reads.
     */
    private static final String EXTRA = "com.tormetro.newalbum.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The states and error messages that the service broadcast. */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The media info provider is set before the service exists, so every track it prepares
        // reports 65000 ms.
        playFor(65000);
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.tormetro.newalbum.broadcast.STATE_CHANGED");
        filter.addAction("com.tormetro.newalbum.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A state broadcast carries STATE and an error broadcast does not, so the error
                // message is recorded instead. This keeps both kinds in one ordered list.
                events.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** Every data source plays for the given time. */
    static void playFor(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(millis, 0));
    }

    /** An album of asset tracks, each titled with its file name. */
    static Playlist album(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // The files array fills each of the first three setTracks arguments, and the id fills both
        // builder arguments.
        return new Playlist.PlaylistBuilder(id, id).setTracks(files, files, files, types).build();
    }

    private void send(String action, int track) {
        app.startService(new Intent("com.tormetro.newalbum.audio.action." + action, null, app,
                AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
        // Delivering right away means the assertions after send already see how the service
        // reacted.
        Host.deliver();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void intentsPlayPauseResumeSkipAndStop() {
        Playlist playlist = album("album", "track01.wav", "track02.wav", "track03.wav");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals("track02.wav", service.getNowPlayingText());
        assertEquals(65000, service.getDuration());
        idle(2000);
        send("PAUSE", -1);
        send("PLAY", 1);
        // After two seconds of play, a pause followed by PLAY on the same index resumes from the
        // kept position, hence at least 2000.
        assertTrue(service.isPlaying() && service.getPosition() >= 2000);
        send("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("STOP", -1);
        assertEquals(-1, service.getPosition());
        // Each track change broadcasts Preparing and then Playing, while a resume after Paused
        // goes straight to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing",
                "Playing", "Preparing", "Playing", "Stopped"), events);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // The binder's reference must point back to this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).reference.get());
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        Playlist playlist = album("album", "track01.wav", "track02.wav", "track03.wav");
        service.setPlaylist(playlist);
        // The last track plays with repeat off, so once its 65 seconds end the service is stopped.
        send("PLAY", 2);
        idle(66000);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        idle(66000);
        // With ALL_TRACKS, the end of index 2 wraps around to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(66000);
        // ONE_TRACK replays the current track, so the index stays 0 after another 66 seconds.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, the next track follows shuffleOrder, and after index 0 that order gives
        // 2.
        playlist.shuffleOrder = Arrays.asList(0, 2, 1);
        idle(66000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorsCountStopAndReportTheTrack() {
        MediaInfo failsAfterOneSecond = new MediaInfo(65000, 0);
        failsAfterOneSecond.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Every data source, track01.wav included, now fails one second in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failsAfterOneSecond);
        service.setPlaylist(album("album", "missing.wav", "track01.wav"));
        send("PLAY", 0);
        assertEquals(1, service.errorCount);
        // The error message names the failing file through the error_playing_track string.
        assertEquals(Arrays.asList("Preparing", "Stopped",
                app.getString(R.string.error_playing_track, "missing.wav")), events);
        send("PLAY", 1);
        idle(2000);
        // The second track also fails once a second has passed, which brings the count to 2 and
        // leaves the service stopped.
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void passingFocusLossResumesUnlessAutoResumeIsCleared() {
        service.setPlaylist(album("album", "track01.wav"));
        send("PLAY", 0);
        // The listener comes from the last focus request Robolectric recorded, so focus changes
        // can be fed in by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing auto-resume while paused by a transient loss makes the next gain leave playback
        // paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("album.json", 0))) {
            // The album is written to album.json so the load intent has a saved playlist to read.
            new Playlist.PlaylistFile(album("album", "track01.wav", "track02.wav")).write(out);
        }
        service.setPlaylist(album("other", "track03.wav"));
        // This PLAY names a playlist other than the current one. It carries a PendingIntent that
        // starts the playlist manager loading album.json, and await holds until track 1 of that
        // playlist plays.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "album")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio609036_PlaylistManager.createLoadIntent(app, "album.json"),
                        PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(Host.await(service::isPlaying));
        assertEquals("album", service.getPlaylist().id);
        assertEquals("track02.wav", service.getNowPlayingText());
    }

    @Test
    public void playPendingForAPlaylistPlaysOnceItsExpandEnds() {
        service.setPlaylist(album("other", "track03.wav"));
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "album"));
        // The manager is given an empty album playlist, which the EXPAND below fills from the
        // track resource arrays.
        Audio609036_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("album", "Album").build());
        String extra = "com.tormetro.newalbum.PlaylistManager.extra.";
        app.startService(new Intent("com.tormetro.newalbum.Audio609036.PlaylistManager.action.EXPAND", null, app,
                Audio609036_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio609036_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio609036_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio609036_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio609036_track_types));
        assertTrue(Host.await(service::isPlaying));
        assertEquals("album", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
