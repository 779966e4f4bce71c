/*
 * A single-method callback that receives a track's loaded tags, possibly null.
 */
package com.tormetro.newalbum;

/**
 * Receives the tags loaded for a track; null when none were found.
 */
interface TrackTagsCallback {

    void onTagsLoaded(TrackTags tags);

}
