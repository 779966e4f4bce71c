/*
 * Sends showDialog and removeDialog straight to Android's own Activity code, so tests see managed
 * dialogs prepared, dismissed and kept across state saves as they are on a device. Each override
 * wraps realActivity in a reflector and calls the matching Framework method on it.
 */
package com.tormetro.newalbum;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs, which the screen's track info uses: showDialog prepares the
 * dialog every time, removeDialog dismisses it, and the activity saves and restores them.
 * Robolectric's stand-in for these does none of the three. robolectric.properties applies this
 * shadow to every test.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
