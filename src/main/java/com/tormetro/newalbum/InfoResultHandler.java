/*
 * Binds a lookup result to its AudioItem: subclasses read item in onInfoFound to tell which track
 * the info describes.
 */
package com.tormetro.newalbum;

/**
 * Receives the result of an InfoTask for the item it was built with.
 */
abstract class InfoResultHandler {

    final AudioItem item;

    InfoResultHandler(AudioItem item) {
        this.item = item;
    }

    /**
     * Called on the main thread. The info is null when the lookup failed.
     */
    public abstract void onInfoFound(StreamMetadata info);

}
