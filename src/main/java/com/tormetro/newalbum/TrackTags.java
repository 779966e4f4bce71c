/*
 * Holds one track's artist, album and year tags as strings.
 */
package com.tormetro.newalbum;

/**
 * The artist, album and year tags of a track.
 */
final class TrackTags {

    String artist;
    String album;
    String year;

}
