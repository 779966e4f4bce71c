package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the album screen opens with its title, music controls, one row per track of the expanded
 * album, theme colours on the controls and the ad slot filled.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() {
        Audio609036 activity = Host.startScreen();

        assertEquals(activity.getString(R.string.Audio609036_activity_title),
                activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertNotNull(((ImageButton) activity.findViewById(R.id.play)).getColorFilter());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String first = StartScreen.rowText(recycler.getChildAt(0));
        assertTrue(first, first.contains("First Tone") && first.contains("A one-second A"));
        assertTrue(StartScreen.rowText(recycler.getChildAt(2)).contains("Third Tone"));

        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
