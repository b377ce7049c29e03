/*
 * Holds one cache file's items keyed by URL in insertion order. It gives each URL a local path
 * under the external audio_cache directory and reads and writes the item set as JSON in the app's
 * private files. addItem and merge trim the map to its capacity: they drop the oldest items whose
 * keep flag is clear, delete their files and report each one to the delete callback. setState
 * reports only real state changes to the status callback. The mutating methods synchronize on the
 * map.
 */
package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, with their local paths under the cache directory.
 * Past its capacity the oldest items that are not kept are dropped and their files deleted.
 * Every state change is told to the status callback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * EMPTY has capacity 0, so trim removes any unkept item added to it. empty callers all share
     * this one instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * trim depends on the insertion order to reach the oldest items first. Giving an existing key
     * a new path does not move it in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    public DeleteCallback deleteCallback;
    public CacheStatusCallback statusCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev715649.app1009484/files/audio_cache").getAbsolutePath();
    }

    /** A local path for the URL's file: its own name, after a hash of the URL that keeps it apart. */
    public String createPath(String key) {
        // The hex prefix comes from the whole URL, so two URLs with the same guessed file name get
        // different paths unless their hash codes collide. For example, a key whose hashCode is
        // 255 gets "ff_" plus the guessed name.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized void addItem(String key, String path) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.put(key, new CacheItem(key, path));
            // Only a new key can grow the map, so this is the only branch that trims.
            trim();
        } else {
            item.setPath(path);
        }
    }

    private void trim() {
        Iterator<CacheItem> oldest = items.values().iterator();
        // The loop stops once the size is down to the capacity or every item has been visited.
        // Kept items are skipped, so kept items alone can leave the map over capacity. Example:
        // with capacity 2 and items A (kept), B and C, the loop skips A, removes B and stops at
        // size 2.
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem item = oldest.next();
            if (!item.keep) {
                oldest.remove();
                File file = new File(item.path);
                // A file that is already gone counts as deleted. Only a failed delete of an
                // existing file reports false.
                boolean deleted = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onItemDeleted(item.key, item.path, deleted);
                }
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() instead of null, so the accessors below can read
        // its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).keep;
    }

    /**
     * Unknown keys are ignored here and in setValue, whereas setState adds them.
     */
    public synchronized void setCached(String key, boolean cached) {
        if (items.containsKey(key)) {
            items.get(key).keep = cached;
        }
    }

    public synchronized void setValue(String key, int value) {
        if (items.containsKey(key)) {
            items.get(key).value = value;
        }
    }

    public void setValueAndState(String key, int value, CacheItem.CacheState state) {
        // The value and the state are set under two separate locks, so another thread can see the
        // new value before the new state.
        setValue(key, value);
        setState(key, state);
    }

    /** Sets the URL's state, adding it with a new path when it is not in the map yet. */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            if (!items.containsKey(key)) {
                addItem(key, createPath(key));
            }
            CacheItem item = items.get(key);
            // Setting the state it already has returns early, so the callback hears only real
            // changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The callback runs outside the lock, so by the time it runs another thread may already
        // have changed the state again.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, state);
        }
    }

    /** Takes the other map's items that this one lacks, and its copies of files this one does not hold. */
    public synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            CacheItem mine = items.get(item.key);
            // An item the other map keeps replaces this map's unkept entry. Otherwise this map's
            // entry stays. The same CacheItem object is put, not a copy, so later changes to it
            // show in both maps. New keys go to the end of the order and are trimmed last.
            if (mine == null || (item.keep && !mine.keep)) {
                items.put(item.key, item);
            }
        }
        trim();
    }

    /**
     * The copy lets write and merge loop over the items without holding this map's lock during the
     * loop.
     */
    private synchronized ArrayList<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    /** Reads a cache file from the app's files; FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // A loaded map gets the default capacity and no callbacks. Its items are put directly
        // without trim, so a file holding more items than the capacity loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"), json.getString("path"));
                item.keep = json.getBoolean("keep");
                // An unknown state name makes valueOf throw IllegalArgumentException. That case, a
                // missing field and malformed JSON all become an IOException that names the file.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.value = json.getInt("value");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
        return map;
    }

    /** Writes the items into a cache file in the app's files. */
    public void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("keep", item.keep)
                        .put("state", item.state.name()).put("value", item.value));
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces the whole file. The shape written, an object whose "items"
                // array holds key, path, keep, state and value, is the one read expects.
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
