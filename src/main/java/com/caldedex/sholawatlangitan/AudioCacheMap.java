package com.caldedex.sholawatlangitan;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per uri, least recently used first. Past its capacity the
 * least recently used item is dropped and its file deleted. Downloads go to the folder
 * "audio_cache" under java.io.tmpdir, which the platform sets to the app's cache folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Capacity 0 drops any item put in at once, deleting its file when cached, so changes made
     * through EMPTY are not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: every get or put moves the uri to the end, so the first entry is always the
     * least recently used. Reads through isCached and getItem count as uses too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Iterates a copy taken under other's lock and then locks this map per entry, so the two
        // maps' locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                // Items this map already has win over the other's.
                if (!items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /** Puts an item in, then drops the least recently used ones past the capacity. */
    private void put(String uri, CacheItem item) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            items.put(uri, item);
            while (items.size() > capacity) {
                // In access order the first entry is the least recently used.
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
                dropped.add(eldest);
            }
        }
        // Files are deleted after put's synchronized block. Only a dropped item marked cached with
        // a non-empty path loses its file, and the listener hears whether the delete worked.
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().path;
            if (entry.getValue().cached && path != null && path.length() > 0) {
                boolean success = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), path, success);
                }
            }
        }
    }

    /** Returns uri's item, made and put in when it is new. */
    private CacheItem item(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null) {
                return item;
            }
        }
        // The new item goes in as most recently used, so it is the one dropped only when capacity
        // is 0.
        CacheItem item = new CacheItem();
        put(uri, item);
        return item;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A missing uri gives CacheItem.empty() rather than null and adds no item.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Creates the item if it is missing, then tells the status listener outside the map's lock.
     */
    public void setState(String uri, CacheItem.State state) {
        item(uri).state = state;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressState(String uri, int progress, CacheItem.State state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    /** The name of the file uri is downloaded to: its last path segment, after the uri's hash. */
    public String getFileName(String uri) {
        // For example, ".../Track 1.mp3" gives "Track_1.mp3" after the uri's hashCode in hex. Two
        // uris with the same last segment get different names unless their hashes match.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** The file a download of uri goes to. */
    public String getTempPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getAbsolutePath();
    }

    /** Writes the map to the app-private file filename. */
    synchronized void save(Context context, String filename) throws IOException {
        // Per item it writes uri, state name, cached flag, progress and path, with null written as
        // empty. Items go out least recently used first, so load's puts rebuild the same recency,
        // and load must read them in this order.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.path != null ? item.path : "");
            }
        }
    }

    /** Reads a map from the app-private file filename; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Capacity comes from the service, not from the file. A file with more items than that
        // keeps only the last ones read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                // A path saved as null comes back as empty text, not null.
                item.path = in.readUTF();
                map.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }
}
