/*
 * Items are created lazily by obtain on the first write to a key, and readers never get live
 * items: getItem hands out copies and the other getters return single fields, or defaults for
 * unknown keys. The status listener is called after the lock is released, and replaced files are
 * deleted on a background task, so the map's lock is never held across a listener call or that
 * deletion. read and write round-trip every field of an item and turn JSON or enum errors into
 * IOException.
 */
package com.tormetro.newalbum;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (the track's uri). State changes go to listener, and the
 * result of deleting a file the map let go of goes to notifier. Its file form is a JSON array with
 * one object per item. All access is synchronized, since the services and the screen's sync task
 * use it from their own threads.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleteResult(String file, String path, boolean deleted);
    }

    /**
     * Shared instance with no notifier, for callers that have no cache of their own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus reads this field once into a local, so a reassignment from another thread cannot
     * null it between the check and the call.
     */
    public StatusListener listener = null;
    public MapListener notifier;
    /**
     * Guarded by this; each item's fileName holds the same string as its key here.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener notifier) {
        this.notifier = notifier;
    }

    /**
     * The folder of the app's external files that holds the downloads.
     */
    public String getCacheDir() {
        // Built from the external storage root, so the map needs no Context; the folder is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tormetro.newalbum/files/audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the key's last segment that is neither on disk nor
     * given to another item. Example: a second ".../song.mp3" gets "1_song.mp3".
     */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");

        if (name.length() == 0)
            name = "audio";

        File file = new File(getCacheDir(), name);

        // Tries name, then 1_name, 2_name and so on, stopping at the first path that is free both
        // on disk and among the items.
        for (int i = 1; file.exists() || isPathInUse(file.getAbsolutePath()); i++)
            file = new File(getCacheDir(), i + "_" + name);

        return file.getAbsolutePath();
    }

    /**
     * Linear scan over all items; the caller must hold the lock, as generatePath does.
     */
    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }

        return false;
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Copied field by field, so callers can read it without the lock and cannot change the
        // stored item; for an unknown key the copy stays as createEmpty made it.
        CacheItem copy = CacheItem.createEmpty();

        if (item != null) {
            copy.fileName = item.fileName;
            copy.path = item.path;
            copy.state = item.state;
            copy.downloaded = item.downloaded;
            copy.progress = item.progress;
            copy.position = item.position;
        }

        return copy;
    }

    /**
     * Get-or-create, used by every setter; the caller must hold the lock. A new item records its
     * key in fileName, which write later stores under "key".
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.createEmpty();
            item.fileName = key;
            items.put(key, item);
        }

        return item;
    }

    public synchronized CacheItem.ItemState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    public synchronized boolean hasItem(String key) {
        // A null key answers false here without a map lookup.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * A file left at the item's former path is deleted in the background, and the result goes to
     * notifier.
     */
    public synchronized void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.path;
        item.path = path;

        // Deleting needs a non-empty old path that differs from the new one and still exists.
        // Example: moving from .../1_x.mp3 to .../x.mp3 deletes .../1_x.mp3 in the background
        // while the item already points at the new path.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    // Read when the task finishes, so a notifier set after this call still hears
                    // the result.
                    if (notifier != null)
                        notifier.onFileDeleteResult(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    /**
     * listener hears of the change only when the state differs from the item's current one.
     */
    public void setStatus(String key, CacheItem.ItemState status) {
        boolean changed;

        // The comparison and the write happen together under the lock; the listener is called
        // after the lock is released, so it may call back into the map.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }

        StatusListener statusListener = listener;

        // Setting the same state twice notifies once: NONE to DOWNLOADED notifies, a second
        // DOWNLOADED does not.
        if (changed && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int bytes) {
        obtain(key).progress = bytes;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * Copies every item of other into this map. Where both hold a key, other's item wins.
     */
    public void mergeItems(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, and the two blocks run
        // one after the other, so both locks are never held at once.
        Map<String, CacheItem> copies = new HashMap<>();

        synchronized (other) {
            for (String key : other.items.keySet())
                copies.put(key, other.getItem(key));
        }

        synchronized (this) {
            // putAll replaces whole items, so for a shared key this map's item is dropped, not
            // combined field by field.
            items.putAll(copies);
        }
    }

    /**
     * Writes the items to file as JSON.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            // Only building the JSON holds the lock; the file is written outside it, so other
            // threads are not held up by disk I/O.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject object = new JSONObject();
                    // fileName is stored under "key" because obtain sets it to the map key; read
                    // rebuilds the map from that field.
                    object.put("key", item.fileName);
                    object.put("path", item.path);
                    object.put("state", item.state.name());
                    object.put("downloaded", item.downloaded);
                    object.put("progress", item.progress);
                    object.put("position", item.position);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single failure type.
            throw new IOException(e);
        }

        // FileOutputStream truncates an existing file before writing.
        OutputStream out = new FileOutputStream(file);

        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write(). A missing file throws FileNotFoundException, and a file that
     * is not that form an IOException.
     */
    public static AudioCacheMap read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // Sized from the file's length so the whole file is read in one readFully call, which
        // throws EOFException, an IOException, if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];

        try {
            in.readFully(data);
        } finally {
            in.close();
        }

        // Built with no notifier and no listener; callers that need them assign the fields
        // afterwards.
        AudioCacheMap map = new AudioCacheMap(null);

        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // obtain sets fileName to the key, which keeps read and write symmetric.
                CacheItem item = map.obtain(object.getString("key"));
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for an unknown state name, which is why
                // that exception is caught next to JSONException.
                item.state = CacheItem.ItemState.valueOf(object.getString("state"));
                item.downloaded = object.getBoolean("downloaded");
                item.progress = object.getInt("progress");
                item.position = object.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return map;
    }
}
