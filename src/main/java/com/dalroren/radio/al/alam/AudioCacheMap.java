/*
 * Keeps, per track key, a CacheItem with its file name, state and cached flag, plus the folder
 * that relative file names resolve against. Reads and writes lock the map. Listener and delete
 * callbacks run after the lock is released. merge combines two maps and deletes local files that
 * are replaced. write and read store the folder and the records as JSON, which AudioCacheSaver and
 * AudioCacheLoader use.
 */
package com.dalroren.radio.al.alam;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps the keys of audio tracks (their original URLs) to cache records: the local file, the cache
 * state and whether the file is cached. The audio cache service, the loader, the saver and the
 * updater reach a map from several threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told the outcome when the map deletes a local file.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Package-visible and set from outside; each use copies it into a local variable first, so a
     * change in between cannot turn it null mid-call.
     */
    DeleteCallback deleteCallback;
    TrackInfoLoader.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    private final Map<String, Integer> progress = new HashMap<>();
    /**
     * The default folder is AudioCache on external storage; read replaces it with the folder saved
     * in the file.
     */
    private String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores a fresh record for an unknown key, so callers must already hold the map's
     * lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called only after the lock is released, so a listener never runs while the map is locked.
     */
    private void notifyStatus(String key, CacheItem.CacheState state) {
        TrackInfoLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return boolean <code>true</code> when the key has a record in any state but NONE
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.state != CacheItem.CacheState.NONE;
    }

    /**
     * @return CacheItem The key's record, or an empty item for an unknown key
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not put into the map, so contains stays false for that key.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state, making a record for an unknown key. The status listener hears of changes.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the state a key already has changes nothing and notifies no one.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Notified outside the lock, with the state that was just set.
        notifyStatus(key, state);
    }

    /**
     * Marks the key's file as cached or not. The status listener hears of changes.
     */
    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            // The listener is told only states, so a change to the cached flag is reported with
            // the record's current state.
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        this.progress.put(key, progress);
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * @param key String A key, or the name or path of a cached file
     * @return String The key's local file path, or the given file's path within the directory; ""
     * when a key has no file
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key is taken as a file name. With the folder /sdcard/AudioCache, "a.mp3"
        // gives /sdcard/AudioCache/a.mp3, while an absolute /x/a.mp3 is returned unchanged.
        String path = item != null ? item.fileName : key;
        if (path == null || path.length() == 0) {
            return "";
        }
        return new File(path).isAbsolute() ? path : new File(directory, path).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * @return String The key's file path if it has one, else a path in the directory named after
     * the key's hash and the file name that the URL gives
     */
    public synchronized String createPath(String key) {
        CacheItem item = items.get(key);
        // A key that already has a file name keeps it, so asking again gives the same path.
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return getPath(key);
        }
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getPath();
    }

    /**
     * Takes in the records of another map. A record there replaces the one here unless only the
     * one here is cached. A cached file here that the replacing record does not use is deleted,
     * and the delete callback is told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map's records are copied under its own lock, and that lock is released before
        // this one is taken, so two merges running in opposite directions cannot deadlock. The
        // CacheItem objects are shared by reference afterwards, not copied.
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        List<String> deletedKeys = new ArrayList<>();
        List<String> deletedPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                // If only this record is cached, it is kept. If both are cached and this file
                // differs from theirs and exists, this file is queued for deletion. Every other
                // record is replaced by theirs.
                if (mine != null && mine.cached) {
                    if (!their.cached) {
                        continue;
                    }
                    String path = getPath(entry.getKey());
                    // Resolves their file name the same way getPath does, because their record is
                    // not stored here yet.
                    String theirPath = their.fileName == null || their.fileName.length() == 0 ? ""
                            : new File(their.fileName).isAbsolute() ? their.fileName
                            : new File(directory, their.fileName).getPath();
                    if (!path.equals(theirPath) && new File(path).exists()) {
                        deletedKeys.add(entry.getKey());
                        deletedPaths.add(path);
                    }
                }
                items.put(entry.getKey(), their);
            }
        }
        // Files are deleted and callbacks run after the lock is released, in the order the keys
        // were queued.
        for (int i = 0; i < deletedKeys.size(); i++) {
            boolean deleted = new File(deletedPaths.get(i)).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(deletedKeys.get(i), deletedPaths.get(i), deleted);
            }
        }
    }

    /**
     * Writes the directory and the records as JSON.
     */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject records = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null file name is written as "", which read gives back as an empty name.
                records.put(entry.getKey(), new JSONObject()
                        .put("file", item.fileName != null ? item.fileName : "")
                        .put("state", item.state.name())
                        .put("cached", item.cached));
            }
            JSONObject map = new JSONObject().put("directory", directory).put("items", records);
            // The stream is not closed here, so the caller closes it.
            out.write(map.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by {@link #write(OutputStream)}.
     * @throws IOException when the stream fails or does not hold a map
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is read before parsing, because JSONObject needs the complete text.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // A map that has just been read has no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            map.directory = json.getString("directory");
            JSONObject records = json.getJSONObject("items");
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = records.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("file");
                // valueOf throws IllegalArgumentException for an unknown state name, which the
                // catch below reports as not a map.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.cached = record.getBoolean("cached");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache map", e);
        }
        return map;
    }
}
