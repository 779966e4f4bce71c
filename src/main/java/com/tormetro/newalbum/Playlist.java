/*
 * Play position and order live in Playlist: currentIndex is the cursor, playOrder picks either the
 * saved shuffle order or the item order, and next and previous step through that order under the
 * repeat mode. PlaylistBuilder gathers AudioItems, reading .m3u and .pls files either as assets
 * through the shared static appContext or over the network for urls, and build copies its fields
 * into a new Playlist. Saving goes through PlaylistFile.write, which serializes with toJson.
 * Loading takes two calls: PlaylistFile.load parses the JSON, and then the Playlist(PlaylistFile,
 * Context) constructor unpacks it under the same keys.
 */
package com.tormetro.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of AudioItems with a cursor, shuffle and repeat modes, and the fields that name and
 * describe it. PlaylistBuilder makes one from the screen's resource arrays, expanding .m3u and
 * .pls entries when asked; PlaylistFile saves it to and loads it from a JSON file.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: MANUAL is the next button, TRACK_ENDED the end of a track.
     */
    public enum AdvanceTrigger {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * The identity isSameAs compares. A builder made from a Context sets it to the screen's class
     * name.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String className;
    /**
     * Asset uris are relative to this folder under assets/. Null or empty is the assets root.
     */
    public String folder;
    public List<AudioItem> items;
    /**
     * The play order under SHUFFLE, as indexes into items.
     */
    public List<Integer> shuffleOrder;
    /**
     * Under SEQUENTIAL, or a null mode, the play order is simply the item order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only ALL_TRACKS wraps around. OFF and a null mode stop at either end, and ONE_TRACK differs
     * from OFF only when a track ends.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    public PlaylistBuilder.BuilderSource source;
    /**
     * Saved with the playlist and restored by the file constructor; nothing else in this class
     * changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex stores any value without checking it,
     * and a value outside the items acts like -1 for getCurrentItem, next and previous.
     */
    private int currentIndex = -1;

    /**
     * The application context of the last builder or loaded playlist. A builder made from an id
     * and a title reads asset playlists through it.
     */
    private static Context appContext;
    /**
     * Created lazily by ensureLoaded and shared by every playlist.
     */
    private static Random random;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        artwork = builder.artwork;
        className = builder.className;
        folder = builder.folder;
        // A copy, so tracks the builder adds later do not change this playlist.
        items = new ArrayList<>(builder.items);
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expandMode = builder.expandMode;
        source = builder.source;
    }

    /**
     * Reads a playlist from a loaded file.
     */
    Playlist(PlaylistFile file, Context context) {
        // Also replaces the shared appContext that builders without a Context read assets through.
        appContext = context.getApplicationContext();
        // load must have reached FINISHED on this file first, or json is null.
        JSONObject json = file.json;
        // optString with a null fallback gives null for every key that toJson left out because its
        // value was null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        album = json.optString("album", null);
        artist = json.optString("artist", null);
        artwork = json.optString("artwork", null);
        className = json.optString("className", null);
        folder = json.optString("folder", null);
        // A missing mode becomes null rather than the field's default. A name that is not a
        // constant of the enum makes Enum.valueOf throw IllegalArgumentException.
        shuffleMode = enumValue(ShuffleMode.class, json, "shuffleMode");
        repeatMode = enumValue(RepeatMode.class, json, "repeatMode");
        expandMode = enumValue(ExpandMode.class, json, "expandMode");
        source = enumValue(PlaylistBuilder.BuilderSource.class, json, "source");
        playerState = enumValue(AudioService.PlayerState.class, json, "playerState");
        // -1 when absent, which means no current track.
        currentIndex = json.optInt("currentIndex", -1);
        items = new ArrayList<>();
        JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            JSONObject itemJson = itemArray.optJSONObject(i);
            // Only these seven item fields are written by toJson, so only they come back.
            AudioItem item = new AudioItem(itemJson.optString("uri", null),
                    itemJson.optString("title", null),
                    itemJson.optString("description", null),
                    enumValue(AudioItem.ItemType.class, itemJson, "type"));
            item.artist = itemJson.optString("artist", null);
            item.album = itemJson.optString("album", null);
            item.year = itemJson.optString("year", null);
            items.add(item);
        }
        // A saved order is taken as it is. playOrder makes a new one when its length no longer
        // matches the items.
        JSONArray orderArray = json.optJSONArray("shuffleOrder");
        if (orderArray != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < orderArray.length(); i++) {
                shuffleOrder.add(orderArray.optInt(i));
            }
        }
    }

    /**
     * Writes the keys the file constructor reads. JSONObject.put with a null value removes the
     * key, so null strings and enums are left out of the file.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("artwork", artwork);
        json.put("className", className);
        json.put("folder", folder);
        json.put("shuffleMode", enumName(shuffleMode));
        json.put("repeatMode", enumName(repeatMode));
        json.put("expandMode", enumName(expandMode));
        json.put("source", enumName(source));
        json.put("playerState", enumName(playerState));
        json.put("currentIndex", currentIndex);
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("type", enumName(item.type));
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemArray.put(itemJson);
        }
        json.put("items", itemArray);
        if (shuffleOrder != null) {
            // The indexes are written as a JSON array of numbers in play order.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    private static String enumName(Enum<?> value) {
        return (value != null) ? value.name() : null;
    }

    /**
     * Reads the constant name, the same form that enumName writes.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, JSONObject json, String key) {
        String value = json.optString(key, null);
        return (value != null) ? Enum.valueOf(type, value) : null;
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8; the caller closes the stream.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    private static AudioItem.ItemType typeOf(String trackType) {
        // Trimmed and upper-cased with Locale.US, so " playlist " gives PLAYLIST whatever the
        // device language. An unknown name throws IllegalArgumentException.
        return AudioItem.ItemType.valueOf(trackType.trim().toUpperCase(Locale.US));
    }

    /**
     * True when the screen's track list (R.array.Audio609036_track_types) holds a playlist entry,
     * so the list is expanded by Audio609036_PlaylistManager rather than built at once.
     */
    public static boolean isExpandable(Context context) {
        for (String trackType : context.getResources().getStringArray(R.array.Audio609036_track_types)) {
            if (typeOf(trackType) == AudioItem.ItemType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the random source that shuffle draws from, once.
     */
    static void ensureLoaded() {
        // Later calls keep the same Random, so successive shuffles draw from one sequence.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // Null items count as empty, which makes every index invalid.
        return (items != null) ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null when the index names no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Two playlists are the same list when their ids match, whatever their items; a re-expanded
     * list stays the same list.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even against the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new shuffle order: the current track first, then every other track in random order.
     */
    public void shuffle() {
        ensureLoaded();
        // Example: with four items and currentIndex 2, the others 0, 1 and 3 are shuffled, say to
        // 3, 0, 1, and the order becomes 2, 3, 0, 1. With no current track all four are shuffled
        // and none is put first.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The indexes in play order: the shuffle order under SHUFFLE (made anew when it does not fit
     * the items), else 0 to size - 1.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing or stale order is rebuilt with the current track first, so next then moves
            // to the order's second entry.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the track that plays next and tells whether there is one. Without a
     * current track that is the first in play order. When a track ends under ONE_TRACK it plays
     * again; the next button still moves on. After the last track ALL_TRACKS starts over, and
     * the other modes leave the cursor where it is and return false.
     */
    public boolean next(AdvanceTrigger trigger) {
        if (size() == 0) {
            return false;
        }
        // Under ONE_TRACK a track end keeps the cursor and returns true, so the same track plays
        // again. With no current track this falls through and picks the first.
        if (trigger == AdvanceTrigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so the position becomes 0, the first in
        // order. Example: three items in SEQUENTIAL with currentIndex 2 give position 3, past the
        // end; ALL_TRACKS then moves to 0, and other modes return false.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the track before the current one in play order, or to the first one
     * when there is no current track. Before the first track ALL_TRACKS goes to the last, and the
     * other modes leave the cursor where it is and return false.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // Example with order 0, 1, 2: current 1 moves to 0. Current 0 goes to 2 under ALL_TRACKS
        // and stays put otherwise. No current track moves to 0.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        } else {
            position--;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Collects the tracks and fields of a playlist. setTracks takes the resource arrays' entries
     * as they are; addTracks replaces each playlist entry (.m3u or .pls, asset or url) by the
     * tracks it lists. build returns null when the builder was cancelled or a playlist entry
     * could not be read.
     */
    public static class PlaylistBuilder {

        /**
         * Where the builder's tracks stand: none yet (PENDING), being read (RUNNING), or taken
         * from the resource arrays (RESOURCES).
         */
        public enum BuilderSource {
            RESOURCES,
            PENDING,
            RUNNING
        }

        /**
         * Index k here is also the slot in each entry's String[]: 0 for file, 1 for title, 2 for
         * length.
         */
        private static final String[] PLS_KEYS = { "file", "title", "length" };

        /**
         * build copies these fields as they stand, so they must be set before it is called.
         */
        public String id;
        public String name;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String className;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode;
        /**
         * source is copied into the Playlist. state is the builder's own progress, written by
         * setTracks and addTracks and volatile so other threads see its latest value.
         */
        public BuilderSource source;
        public volatile BuilderSource state = BuilderSource.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel made on another thread stops addTracks at its next entry and makes
         * build return null.
         */
        private volatile boolean cancelled;
        /**
         * Set by any expand that fails. Later entries are still read, but build then returns null.
         */
        private boolean failed;

        /**
         * A builder for the screen that context is: the playlist id is its class name.
         */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), null);
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // titles, descriptions and types must be at least as long as files. Entries are added
            // as they are, PLAYLIST types included.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            state = BuilderSource.RESOURCES;
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // RUNNING while entries are read. It becomes RESOURCES only when the loop ends without
            // a cancel, so a cancelled builder stays RUNNING.
            state = BuilderSource.RUNNING;
            // The cancel flag is checked before each entry, so an expand already under way reads
            // its whole file first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.ItemType type = typeOf(types[i]);
                if (type == AudioItem.ItemType.PLAYLIST) {
                    expand(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (!cancelled) {
                state = BuilderSource.RESOURCES;
            }
            return this;
        }

        /**
         * Adds the entries of one .m3u or .pls file. A file starting with "[playlist]" is read as
         * .pls, any other as .m3u.
         */
        private void expand(String uri, String entryDescription) {
            try {
                InputStream in;
                // A uri with a scheme is fetched by URL; anything else is an asset path, prefixed
                // by folder when folder is set. Example: folder radio and lists/a.m3u open
                // radio/lists/a.m3u.
                if (uri.contains("://")) {
                    in = new URL(uri).openStream();
                } else {
                    in = appContext.getAssets().open(
                            (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
                }
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                // Splits on CRLF, CR or LF, so files saved on any platform give the same lines.
                String[] lines = text.split("\r\n|\r|\n");
                // Leading whitespace and case are ignored, so "  [Playlist]" is still read as
                // .pls.
                if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                    addPlsEntries(lines, uri, entryDescription);
                } else {
                    addM3uEntries(lines, uri, entryDescription);
                }
            } catch (IOException ioex) {
                // The exception is only logged, and the failed flag carries it on to build. A
                // malformed entry url thrown from addEntry also ends here.
                ioex.printStackTrace();
                failed = true;
            }
        }

        /**
         * "#EXTINF:length,title" names the entry on the next line; a length of -1 marks a live
         * stream.
         */
        private void addM3uEntries(String[] lines, String playlistUri, String entryDescription)
                throws IOException {
            // The title and stream flag from an #EXTINF line apply only to the next entry line and
            // are reset after it.
            String entryTitle = null;
            boolean stream = false;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: #EXTINF:-1,Radio One gives the length -1, so stream is true and the
                    // title is Radio One. #EXTINF:215 has no comma, so the whole rest is the
                    // length and there is no title.
                    stream = line.substring(8, (comma != -1) ? comma : line.length()).trim()
                            .startsWith("-1");
                    entryTitle = (comma != -1) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Only non-blank lines that do not start with # reach here, so #EXTM3U and
                    // other directives are skipped.
                    addEntry(line, entryTitle, stream, playlistUri, entryDescription);
                    entryTitle = null;
                    stream = false;
                }
            }
        }

        /**
         * "FileN", "TitleN" and "LengthN" describe entry N; a length of -1 marks a live stream.
         */
        private void addPlsEntries(String[] lines, String playlistUri, String entryDescription)
                throws IOException {
            // TreeMap keeps entries in numeric order, so File10 comes after File2 whatever order
            // the lines are in.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                String key = line.substring(0, Math.max(equals, 0)).trim().toLowerCase(Locale.US);
                for (int k = 0; k < PLS_KEYS.length; k++) {
                    // The length check skips a bare file= key. Keys such as NumberOfEntries or
                    // Version start with no known word and are ignored.
                    if (key.startsWith(PLS_KEYS[k]) && key.length() > PLS_KEYS[k].length()) {
                        try {
                            int number = Integer.parseInt(key.substring(PLS_KEYS[k].length()));
                            // An entry's slots fill in any order, and a repeated key overwrites
                            // the earlier value.
                            if (!entries.containsKey(number)) {
                                entries.put(number, new String[PLS_KEYS.length]);
                            }
                            entries.get(number)[k] = line.substring(equals + 1).trim();
                        } catch (NumberFormatException nfex) {
                            // Not a numbered entry key.
                        }
                    }
                }
            }
            for (String[] entry : entries.values()) {
                // Entries with a missing or empty File are dropped; a missing Title falls back to
                // the file name in addEntry.
                if (entry[0] != null && entry[0].length() > 0) {
                    addEntry(entry[0], entry[1], "-1".equals(entry[2]), playlistUri,
                            entryDescription);
                }
            }
        }

        /**
         * A relative entry is resolved against the playlist file: beside it under assets/ for an
         * asset playlist, against its url for a web one. Web entries are files, or streams when
         * marked so. Without a title the entry's file name is shown.
         */
        private void addEntry(String entry, String entryTitle, boolean stream, String playlistUri,
                String entryDescription) throws IOException {
            String uri;
            // The stream flag holds only for url entries; asset entries below always become ASSET.
            AudioItem.ItemType type = stream ? AudioItem.ItemType.STREAM : AudioItem.ItemType.URL;
            if (entry.contains("://")) {
                uri = entry;
            } else if (playlistUri.contains("://")) {
                uri = new URL(new URL(playlistUri), entry).toString();
            } else {
                // Example: lists/radio.m3u and a.mp3 give lists/a.mp3. A playlist path with no
                // slash gives the entry unchanged, since lastIndexOf returns -1. The result stays
                // relative to folder, like the playlist's own path.
                uri = playlistUri.substring(0, playlistUri.lastIndexOf('/') + 1) + entry;
                type = AudioItem.ItemType.ASSET;
            }
            if (entryTitle == null || entryTitle.length() == 0) {
                entryTitle = entry.substring(entry.lastIndexOf('/') + 1);
            }
            items.add(new AudioItem(uri, entryTitle, entryDescription, type));
        }

        public Playlist build() {
            // A cancelled or failed builder gives no playlist at all, never a partial one.
            if (cancelled || failed) {
                return null;
            }
            // The new playlist has no current track, no shuffle order, and playerState Stopped.
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist's JSON file in the app's private files. write saves the playlist it was made
     * with, stamped with the time of the save; load reads a file back for Playlist's constructor.
     * Setting state to CANCELLED stops a load that is under way.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED set from another thread is seen by load between its steps.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor; that form only suits load, since write reads
         * this field.
         */
        private final Playlist playlist;
        /**
         * Set by a finished load and read by Playlist(PlaylistFile, Context).
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; one that is not a saved playlist throws
         * IOException. Either leaves the state FAILED.
         */
        public void load(Context context, String name) throws IOException {
            // A load cancelled before it starts returns quietly and leaves the state CANCELLED,
            // not FAILED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                // Opens the name in the app's private files directory. A missing file throws
                // FileNotFoundException, which the IOException catch below handles.
                InputStream in = context.openFileInput(name);
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                // A cancel during the read returns before parsing, so json keeps whatever it held
                // before.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // getLong throws JSONException for a missing or non-numeric timestamp, which marks
                // the file as not a saved playlist.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException jsonex) {
                state = State.FAILED;
                throw new IOException(jsonex);
            } catch (IOException ioex) {
                state = State.FAILED;
                throw ioex;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                // Stamped just before writing, so the field and the saved value agree.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The whole JSON text is written as UTF-8 bytes in one call. out is neither
                // flushed nor closed here, so that is left to the caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException jsonex) {
                throw new IOException(jsonex);
            }
        }
    }
}
