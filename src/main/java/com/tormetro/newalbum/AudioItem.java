/*
 * Value type passed between the playlist, the player service and the screens. Identity has two
 * levels: equals compares every field, while isSameSource compares only type and a normalized uri,
 * and the player uses that to decide whether a paused track is the one asked for. hashCode uses
 * only uri and type, so equal items always hash alike. The Parcel constructor must read fields in
 * the order writeToParcel writes them.
 */
package com.tormetro.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from (uri and type), what the rows show (title and
 * description) and the tags found for it (artist, album, year). Parcelable, so it travels in
 * intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names match R.array.Audio609036_track_types in upper case.
     */
    public enum ItemType {
        /** A file under assets/, relative to the playlist folder. */
        ASSET,
        /** An audio file on the web. */
        URL,
        /** A live Shoutcast stream. */
        STREAM,
        /** An .m3u or .pls file, asset or url, that expanding replaces by its entries. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; a URL item is a finite file even though it is fetched over
         * the network too.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public ItemType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        // valueOf throws for a name that is not a constant.
        type = ItemType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * An item with no source, for "no track". Its uri is empty, so it matches no real item.
     */
    public static AudioItem empty() {
        // The non-null type lets writeToParcel call type.name() on this item.
        return new AudioItem("", "", "", ItemType.ASSET);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * Only files on the web can be downloaded into the cache; assets are already on the device and
     * streams never end.
     */
    public boolean isDownloadable() {
        return type == ItemType.URL;
    }

    /**
     * Web files and streams have a uri that means something to whoever the track is shared with.
     */
    public boolean shouldShareUri() {
        return type == ItemType.URL || type == ItemType.STREAM;
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://host/a.mp3 " and "http://host/a.mp3/"
     * name the same source. Null becomes "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        // Loops so that several trailing slashes all go: "a.mp3//" becomes "a.mp3", and a uri made
        // only of slashes becomes "".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both items play from the same place: same type and the same normalized uri,
     * ignoring case. Titles and tags may differ.
     */
    public static boolean isSameSource(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // ObjectUtils.equal is used for the string fields, which may be null; type is an enum, so
        // == is enough.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Equal items share uri and type, so they hash alike; items that differ only in title or
        // tags share a hash, which hashing allows.
        return (uri != null ? uri.hashCode() : 0) * 31 + (type != null ? type.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; a new field has to be added to both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    /**
     * The Parcelable contract requires this field, and the platform finds it by the name CREATOR.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
