/*
 * Looks up a screen's title through the package manager. The index picks a class name from a
 * resource array, the name is joined to the package to form a component, and that activity's
 * manifest label is loaded. Any miss falls back to the application label.
 */
package com.tormetro.newalbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as their manifest labels give them.
 */
public class ActivityTitles {

    /**
     * The label of the screen at the index of R.array.activity_000_classes, whose entries are
     * class names relative to the package. An index outside the array, or a class the manifest
     * does not list, gives the app's label.
     */
    public static String get(Context context, int index) {

        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // An entry of "ui.Main" becomes com.tormetro.newalbum.ui.Main, so entries leave
                // out the package and the dot that joins them.
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager)
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();

    }

}
