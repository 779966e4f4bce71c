/*
 * Starts the screen through Host and prints the action bar title, the now-playing text and one
 * line for each row in the list. It then draws the whole window into a bitmap and saves it as a
 * PNG. rowText turns each row into text by walking its views. The qualifiers give the window a
 * fixed 411 by 731 dp size, and native graphics mode makes the drawing produce real pixels.
 */
package com.tormetro.newalbum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start example, not part of the test run: starts Audio609036 under Robolectric with
 * its services bound as Android would, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Audio609036 activity = Host.startScreen();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out in the window, not every item in the
        // adapter.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + rowText(recycler.getChildAt(i)));
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size here; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the views depth first and joins the non-empty texts with " | ". A group holding
     * TextViews "A", "" and "B" gives "A | B"; a view that is neither text nor group gives "".
     */
    static String rowText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = rowText(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
