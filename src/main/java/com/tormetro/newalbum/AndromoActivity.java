/*
 * Abstract base that every screen extends. Subclasses answer a set of questions (whether they want
 * a toolbar, whether a parent is reachable, window colour handling, analytics names) and supply
 * their layout, and the base drives the lifecycle from those answers. One handler per instance
 * carries the ad callback: onPostCreate posts it and onDestroy removes it, so the two calls must
 * stay paired. Up navigation is shown according to isParentReachable and handled by simply
 * finishing the screen.
 */
package com.tormetro.newalbum;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view and, when the screen wants
 * one, makes its toolbar the action bar. Once the screen is up, the toolbar's colour is handed to
 * onToolbarSwatchReady and the delayed ad load runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so the ad callback runs there.
     */
    private final Handler handler = new Handler();

    /**
     * A single Runnable instance is kept because removeCallbacks matches by identity; a new
     * Runnable on each post could not be cancelled later.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Class names relative to the package; ParentHelper compares each one with the running class
     * to decide whether up has a target.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's background colour, or -1 for none, and the primary colour, -1
     * meaning "take it from the theme".
     */
    protected abstract void onToolbarSwatchReady(int background, int primary);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar lives in the layout this call inflates;
        // a layout without R.id.toolbar leaves the action bar as the theme made it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when isParentReachable says so; onCreateOptionsMenu
                    // can turn it on later through showHome.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reads colorPrimary from the current theme; -1 is the value used when the theme does not
        // set the attribute.
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int background = a.getColor(0, -1);
        // The colour has already been copied out, so the TypedArray can go back to the pool.
        a.recycle();
        // The primary colour is always passed as -1 here, so subclasses take it from their theme.
        onToolbarSwatchReady(background, -1);
        // Posting instead of calling directly runs the ad load after the current message, the
        // screen's startup, has finished.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops a post that has not run yet, so onDelayedAdLoad does not reach a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        // Sets both the activity title and the action bar's, since the bar is absent when the
        // toolbar is disabled or missing from the layout.
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes the options menu that the screen inflated with menuInflater. showHome also shows
     * the up button when the screen has no reachable parent.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showHome) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Either flag is enough: a screen with a reachable parent keeps its up button even
            // when showHome is false.
            actionBar.setDisplayHomeAsUpEnabled(showHome || isParentReachable());
        }
        // Returns the platform's answer, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once after the screen is created, when its ad slot can be filled.
     */
    public void onDelayedAdLoad() {
        // The base only drops any post still queued; overrides that load ads can call through to
        // keep this removal.
        handler.removeCallbacks(delayedAdLoad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen rather than starting a parent, so it returns to whatever screen
        // lies below in the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can go up to a parent screen: one of its parent class names, relative
     * to the package, names an activity of this app other than itself. The navigation style
     * does not change the answer.
     */
    public static class ParentHelper {

        /**
         * Returns true at the first name whose full form (package, dot, name) differs from the
         * activity's own class; an empty array, or one holding only the activity's own name, gives
         * false. Example: in package p, p.MainActivity with parents {"MainActivity",
         * "ListActivity"} returns true on the second entry.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
