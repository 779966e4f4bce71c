/*
 * A single static lookup of the player type. Any Context will do, because the default preferences
 * are the same for the whole app.
 */
package com.tormetro.newalbum;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public class PodcastPreferences {

    /**
     * The stored "PLAYER_TYPE" name, STREAM when none is stored. valueOf throws for an unknown
     * name.
     */
    public static PlayerType getPlayerType(Context context) {

        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));

    }

}
