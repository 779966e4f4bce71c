/*
 * Static helpers that each read one attribute of the context's theme through a one-entry
 * TypedArray and recycle the array straight after. The primary text colour can serve as the
 * fallback when the secondary one is read. wrap returns a themed context that can be passed back
 * into these helpers to read another theme's values.
 */
package com.tormetro.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
public class ThemeUtils {

    /**
     * The style resource that the theme attribute names, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {

        // The array asks for a single attribute, so its value is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        // recycle hands the array back to the framework. It must come after the value has been
        // read, and the array must not be used afterwards.
        values.recycle();
        return resId;

    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context wrap(Context context, int themeResId) {

        return new ContextThemeWrapper(context, themeResId);

    }

    /**
     * The theme's colour for the attribute, transparent when it is not set. A colour state list
     * gives its default colour.
     */
    public static int getColor(Context context, int attr) {

        return getColor(context, attr, 0);

    }

    /**
     * The theme's primary text colour, the colour of text and icons on the toolbar.
     */
    public static int getPrimaryColor(Context context) {

        return getColor(context, android.R.attr.textColorPrimary, 0);

    }

    /**
     * The theme's secondary text colour, or the given primary colour when the theme has none.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {

        return getColor(context, android.R.attr.textColorSecondary, primaryColor);

    }

    private static int getColor(Context context, int attr, int defaultColor) {

        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // With the default of 0, an unset attribute gives fully transparent black.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;

    }

}
