/*
 * Keeps a CacheItem for each track URI (progress, state, downloaded flag, file name) in an
 * access-ordered LinkedHashMap whose removeEldestEntry enforces the size cap. The setters create a
 * record on first use through obtainItem and then report the new state to statusListener. load and
 * save give the map a binary form in the app's private files: a count followed by one record per
 * entry. Evicting a downloaded record starts a FileDeleteTask, whose result goes to
 * deleteListener.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a record for every track URI, with its downloaded file in the cache folder.
 * Holds at most maxItems records; past that the least recently used one is dropped and its file
 * deleted. The services on the main thread and the loader, saver and updater on their worker
 * threads share these maps, hence the synchronized methods.
 */
public class AudioCacheMap {
    /**
     * With a cap of 0 every put is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible and never set by the constructor; while it is null, the setters notify
     * nobody.
     */
    AudioCacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    /**
     * Access-ordered (third constructor argument true): get and put move an entry to the end, so
     * iteration runs from least to most recently used.
     */
    private final Map<String, CacheItem> items;

    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public AudioCacheMap(final int maxItems, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put: with maxItems 3, adding a fourth URI evicts the record
                // untouched for longest. putAll also checks after each entry.
                if (size() <= maxItems) {
                    return false;
                }
                // Only a downloaded record has a file to delete; any other record is simply
                // dropped.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return true;
            }
        };
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        notifyStatus(fromUri, item);
    }

    public synchronized void setProgressWithState(String fromUri, int progress, CacheItem.CacheState state) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        item.state = state;
        notifyStatus(fromUri, item);
    }

    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = obtainItem(fromUri);
        item.state = state;
        notifyStatus(fromUri, item);
    }

    /**
     * items.get counts as an access, so even this read moves the record to the most-recent end.
     */
    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI reports NONE without getting a record, unlike the setters, which create
        // one.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtainItem(fromUri);
        item.downloaded = downloaded;
        notifyStatus(fromUri, item);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The absolute path of the URI's file, "" when it has none.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName == null) {
            return "";
        }
        // Rebuilt from the cache folder on each call, since only the bare file name is stored.
        return new File(getCacheFolder(), item.fileName).getAbsolutePath();
    }

    /**
     * Records a path in the cache folder; only its file name is kept.
     */
    public synchronized void setPath(String fromUri, String path) {
        // A path ending in /audio/x_song.mp3 stores x_song.mp3, and getPath later resolves that
        // name inside the cache folder.
        obtainItem(fromUri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for the URI: its hash keeps two URIs with the same file name
     * apart, the guessed file name keeps it readable.
     */
    public String createPath(String fromUri) {
        // hashCode can be negative, and toHexString then gives its two's-complement form (-1
        // becomes ffffffff), so the prefix has up to eight hex digits. Reads no map state, so it
        // needs no lock.
        String fileName = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheFolder(), fileName).getAbsolutePath();
    }

    public String getCacheFolder() {
        return new File(MusicApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Never null: an unknown URI gets CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over every record of the other map; they replace this map's records for the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holding other's lock keeps its records still while they are copied. The CacheItem
        // objects are shared rather than copied, so a later change to one shows in both maps. Each
        // put counts as an access and may evict past the cap, deleting files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads a map that save wrote to the app's files. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Records go straight into items, so the cap applies while reading: a file with more
        // records than the default size keeps only the last ones written, which are the most
        // recently used.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Fields are read in exactly the order save writes them; a change to one side needs
            // the same change on the other.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                String itemFileName = in.readUTF();
                // save writes a null file name as the empty string; this turns it back into null.
                item.fileName = itemFileName.length() > 0 ? itemFileName : null;
                item.downloaded = in.readBoolean();
                // A name that is not in CacheState throws IllegalArgumentException, not
                // IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the records, least recently used first, to a file in the app's files.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            // Iterating entrySet is not an access, so writing leaves the order as it is; load puts
            // the records back in this order and so restores it.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A new record is a put, so on a full map it may evict the least recently used record.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem item) {
        if (statusListener != null) {
            // Called inside the synchronized setters, so the listener runs on the caller's thread
            // while this map's lock is held.
            statusListener.onStatusChanged(fromUri, item.state);
        }
    }

    private void deleteFile(final String fromUri, CacheItem item) {
        // Built from the record passed in, because the evicted record is leaving the map.
        final String path = new File(getCacheFolder(), item.fileName).getAbsolutePath();
        // The delete runs as a task and reports later, so onDelete arrives after removeEldestEntry
        // has returned; fromUri and path are captured for that.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDelete(fromUri, path, success);
                }
            }
        }).execute(path);
    }
}
