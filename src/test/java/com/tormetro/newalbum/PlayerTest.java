/*
 * Drives the album screen's player controls against the AudioService the screen binds, then checks
 * both the views and the service state. setUp fixes the track length, then starts the screen, then
 * fetches the service. Each helper clicks, selects or broadcasts and then has Host deliver the
 * pending work, so the assertions see the result. Host.await waits for playback changes that start
 * asynchronously, and idle advances time for progress, blinking and track ends.
 */
package com.tormetro.newalbum;

import static com.tormetro.newalbum.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;

/**
 * The album screen's player controls, its player broadcasts and the row actions of menu groups
 * 14-18, with the player service bound as Android binds it and every track playing for 65 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Audio609036 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Called before the screen starts, because every assertion on "1:05" and on a track ending
        // depends on 65000 ms tracks.
        AudioServiceTest.playFor(65000);
        screen = Host.startScreen();
        // The same instance the screen is bound to, so the assertions read the player the screen
        // drives.
        service = Host.service(AudioService.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        Host.deliver();
    }

    /**
     * Clicks the row-th child of the list and waits until the service plays playlist index row, so
     * the row number is also taken as the track index.
     */
    private void playRow(int row) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(row).performClick();
        assertTrue(Host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row)));
    }

    /**
     * The item id carries the row and the group id carries the action, which is how the screen's
     * context menu handler reads them; the handler must return true.
     */
    private void selectContextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        Host.deliver();
    }

    /**
     * Consumes the next started activity, so each share must be read once and in order; it fails
     * unless that activity is an ACTION_SEND.
     */
    private String shared() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Uses the app-local bus with the app's broadcast and extra prefixes; the intent carries
     * CATEGORY_DEFAULT, so only filters that list that category match it.
     */
    private void broadcast(String name, String extra, Serializable value) {
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.tormetro.newalbum.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.tormetro.newalbum.extra." + extra, value));
        Host.deliver();
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndProgress() {
        playRow(1);
        // After 3000 ms of playback the bar must show at least 2000 ms, and the current time must
        // be TimeFormat's text for that same progress.
        idle(3000);
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsDriveTheServiceOrTheLocalCursor() {
        // Play with no track chosen starts the first one, index 0.
        click(R.id.play);
        assertTrue(Host.await(service::isPlaying));
        Playlist playlist = service.getPlaylist();
        assertEquals(0, playlist.getCurrentIndex());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertTrue(Host.await(() -> service.isPlaying() && playlist.isCurrentIndex(1)));
        click(R.id.prev);
        assertTrue(Host.await(() -> service.isPlaying() && playlist.isCurrentIndex(0)));
        click(R.id.stop);
        assertTrue(service.isStopped());

        // Once the service holds another list, next and prev move only the screen's own playlist
        // (index 0 to 1 to 2 to 1), and the service stays stopped.
        service.setPlaylist(AudioServiceTest.album("other", "track03.wav"));
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        // A screen built directly has no playlist, so next only shows the error toast.
        Audio609036 empty = Robolectric.buildActivity(Audio609036.class).setup().get();
        empty.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarDragSeeksAndPausedTimeBlinks() {
        playRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) at 30000 ms, and the screen
        // passes that position to the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.deliver();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // While paused, the current time toggles every 500 ms: it is hidden after the first
        // interval and shown after the second; once playing again it stays visible.
        click(R.id.pause);
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        idle(2000);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreSetKeptAndFollowed() {
        // Shuffle on gives the button the same color filter as play; a second tap gives it a
        // different one.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertNotEquals(((ImageButton) view(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        // Each repeat tap steps to single, all, then off, in that order, each with its own toast.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // Modes chosen from the options menu must survive finish and a new start, showing as
        // checked items in a freshly prepared menu.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        screen.finish();
        screen = Host.startScreen();
        // The PopupMenu is there only to get an empty Menu to inflate and prepare.
        Menu menu = new PopupMenu(screen, view(R.id.play)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // With repeat single, after 66000 ms the 65 s track has ended and index 2 is playing
        // again.
        playRow(2);
        idle(66000);
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(2));
    }

    @Test
    public void shareSendsWhatPlaysTheScreenTitleOrTheRow() {
        // With nothing playing the share text uses the screen title, then the playing track; the
        // row menu shares its own row's track even while another track plays.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "New Album"), shared());
        playRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Second Tone"), shared());
        Host.chooseFromRowMenu(screen, 2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Third Tone"), shared());
    }

    @Test
    public void playerBroadcastsDriveTheScreenUnlessAnotherListPlays() {
        playRow(0);
        // While this screen's list plays, 61000 ms shows as 1:01, the text and error extras
        // replace the title, Paused shows play, and Stopped clears the title and time to 0:00.
        broadcast("POSITION_CHANGED", "SEEK_POSITION", 61000);
        assertEquals("1:01", text(R.id.time_current));
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Live");
        assertEquals("Live", text(R.id.track_title));
        broadcast("ERROR", "ERROR_MESSAGE", "Broken");
        assertEquals("Broken", text(R.id.track_title));
        broadcast("STATE_CHANGED", "STATE", "Paused");
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        broadcast("STATE_CHANGED", "STATE", "Stopped");
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        // Once the service holds another list, broadcasts no longer reach the views, so the title
        // stays empty.
        service.setPlaylist(AudioServiceTest.album("other", "track03.wav"));
        broadcast("ERROR", "ERROR_MESSAGE", "Elsewhere");
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void rowMenuGroupsPlayPauseStopAndRewind() {
        // Group ids pick the action on row 1: 14 plays, 16 pauses, 18 rewinds to 0, 15 plays
        // again, and 17 stops.
        selectContextItem(14, 1);
        assertTrue(Host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1)));
        idle(5000);
        selectContextItem(16, 1);
        assertTrue(service.isPaused());
        selectContextItem(18, 1);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        selectContextItem(15, 1);
        assertTrue(service.isPlaying());
        selectContextItem(17, 1);
        assertTrue(service.isStopped());
    }
}
