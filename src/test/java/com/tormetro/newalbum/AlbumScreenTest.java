/*
 * Robolectric checks of the album screen, run through Host. One test inspects the views right
 * after launch. The other starts the screen with an AutoPlayTrack extra and follows the bound
 * AudioService through a recreation. Host delivers start intents and idles the main looper, so the
 * screen's asynchronous playlist and bind steps finish before the assertions run.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The album screen opens with its title, music controls, one row per track of the expanded album,
 * theme colours on the controls and the ad slot filled.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() {
        // startScreen returns only once the recycler has an adapter with items and at least one
        // child, so rows can be read at once.
        Audio609036 activity = Host.startScreen();

        assertEquals(activity.getString(R.string.Audio609036_activity_title),
                activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertNotNull(((ImageButton) activity.findViewById(R.id.play)).getColorFilter());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Four rows come from the expanded album. The first and third rows are checked by their
        // title and description text.
        assertEquals(4, recycler.getAdapter().getItemCount());
        String first = StartScreen.rowText(recycler.getChildAt(0));
        assertTrue(first, first.contains("First Tone") && first.contains("A one-second A"));
        assertTrue(StartScreen.rowText(recycler.getChildAt(2)).contains("Third Tone"));

        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysOnceAndGoesOnAcrossRecreation() {
        // Set first, so that every data source the service prepares reports 65 seconds.
        AudioServiceTest.playFor(65000);
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Host.service(AudioService.class);
        Host.service(AudioCacheService.class);
        ActivityController<Audio609036> screen = Robolectric.buildActivity(Audio609036.class,
                new Intent(app, Audio609036.class).putExtra("AutoPlayTrack", 1)).setup();
        assertTrue(Host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1)));
        // Three seconds of looper time pass, so a position of at least 3000 ms after recreation
        // shows that playback went on instead of starting over.
        AudioServiceTest.idle(3000);

        // The recreated screen's bind is answered only once its playlist is shown.
        ComponentName player = new ComponentName(app, AudioService.class);
        // An unbindable component keeps Robolectric from answering the binds by itself, so the
        // test connects by hand.
        shadowOf(app).declareComponentUnbindable(player);
        screen.recreate();
        Host.deliver();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The recreated screen's player connection is answered by hand, with a fresh binder from
        // the same running service.
        bound.get(bound.size() - 2).onServiceConnected(player, service.onBind(new Intent()));
        Host.deliver();
        assertTrue(service.isPlaying() && service.getPosition() >= 3000);
    }
}
