package com.tormetro.newalbum;

/**
 * How the player service plays a track. The screen reads it from the preferences when it starts.
 */
public enum PlayerType {
    /** Plays the track from its source as it arrives, without saving it first. */
    STREAM
}
