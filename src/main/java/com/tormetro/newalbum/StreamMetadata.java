/*
 * An immutable holder with two forms, one per constructor. One form has the Shoutcast counts and
 * song title and no retriever. The other has only the retriever, with every count zero and the
 * title empty. Callers tell the two apart by whether getMetadata is null. empty() is a stream-form
 * instance with all counts zero, so it reads as an offline stream.
 */
package com.tormetro.newalbum;

import android.media.MediaMetadataRetriever;

/**
 * What a track-info lookup found: a live stream's Shoutcast status, or the retriever holding a
 * file's tags. empty() is one shared instance that stands for no stream data.
 */
final class StreamMetadata {

    /**
     * Built once. Every empty() call returns this same object, so a result can be compared with it
     * by ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * The stream status: 0 is offline.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;
    private final MediaMetadataRetriever metadata;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.metadata = null;
    }

    /**
     * All counts stay zero here, so a tag result whose status is checked reads as offline.
     */
    StreamMetadata(MediaMetadataRetriever metadata) {
        this.currentListeners = 0;
        this.status = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.uniqueListeners = 0;
        this.bitrate = 0;
        this.songTitle = "";
        this.metadata = metadata;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The retriever of a tag lookup, null for a stream. Its reader releases it.
     */
    MediaMetadataRetriever getMetadata() {
        return metadata;
    }

}
