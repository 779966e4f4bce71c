package com.tormetro.newalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. load fills the
 * screen's ad slot with one empty placeholder view, and refresh fills the last slot again.
 */
public final class AdManager {

    private static WeakReference<LinearLayout> lastSlot = new WeakReference<>(null);

    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout layout) {
        if (activity != null && layout != null) {
            layout.removeAllViews();
            layout.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            lastSlot = new WeakReference<>(layout);
        }
    }

    public static void refresh() {
        LinearLayout layout = lastSlot.get();
        if (layout != null && layout.getContext() instanceof Activity) {
            load((Activity) layout.getContext(), layout);
        }
    }
}
