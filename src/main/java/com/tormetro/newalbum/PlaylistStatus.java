/*
 * Names the stages of loading, expanding and saving a playlist, each with its in-progress,
 * outcome, error and cancelled values. Because stored names are read back by name, renaming a
 * constant breaks values that were already stored.
 */
package com.tormetro.newalbum;

/**
 * What Audio609036_PlaylistManager is doing or last did. Stored by name in its preferences and
 * sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
