/*
 * Keeps the cache entries in a concurrent map so service threads can read while the main thread
 * writes. Every setter goes through entry, which creates a missing entry on first use; the readers
 * contains, getItem, isDownloaded and getPath never create one. write and read persist the entries
 * as a count followed by fixed fields per item, and merge folds another map into this one,
 * deleting duplicate downloaded files on a background task. Only real status changes reach
 * statusListener; merge's deletion results reach deleteListener.
 */
package com.galribex.fullquranmp3offline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by audio URI. The main thread changes it while helper services
 * may read or write it on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because the main thread may swap listeners while a worker thread runs setStatus or
     * a merge callback; each caller copies the field to a local first so its null check and call
     * see the same listener.
     */
    public volatile AudioCache.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gets a fresh empty item, never null, and nothing is stored, so callers can
        // read its fields without creating an entry.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * Makes an entry for a new key, and tells statusListener when the status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // An unchanged status makes no listener call. A new key starts at READY, so setStatus(key,
        // READY) on a new key creates the entry silently, while setStatus(key, QUEUED) creates it
        // and fires once.
        if (item.status == status) {
            return;
        }
        item.status = status;
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private CacheItem entry(String key) {
        // computeIfAbsent makes lookup-or-create atomic, so two threads touching a new key share
        // one CacheItem.
        return items.computeIfAbsent(key, CacheItem::new);
    }

    /**
     * @return the entry's file in getDirectory(), or "" when it has no file name
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.isEmpty()) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The folder of the downloaded audio, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The last path segment of the URI key, numbered before its extension where another file or
     * entry already has that name. The key's own file name is kept, so a new download replaces it.
     */
    public String newFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int number = 1; isTaken(key, candidate); number++) {
            candidate = base + "-" + number + extension;
        }
        return candidate;
    }

    private boolean isTaken(String key, String fileName) {
        CacheItem own = items.get(key);
        // Tested before the disk check, because the key's own file does exist on disk and would
        // otherwise push the key to a new number.
        if (own != null && fileName.equals(own.fileName)) {
            return false;
        }
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's entries that this one lacks or holds as not downloaded. Where both
     * hold a downloaded file for a key at two paths, this map's is kept and the other file deleted,
     * with the result told to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        for (final CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            // && binds tighter than ||, so this reads: no entry here, or ours is not downloaded
            // while theirs is. The other map's CacheItem object itself is stored, not a copy.
            if (mine == null || !mine.downloaded && theirs.downloaded) {
                items.put(theirs.key, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.fileName.equals(theirs.fileName)) {
                // Both are downloaded under different names: ours is kept. The path is computed
                // now on this thread; the file is deleted in the background and the callback runs
                // on the main thread.
                final String path = other.getPath(theirs.key);
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onDeleted(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(theirs.key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes every entry but its progress; read takes them back in.
     */
    public void write(DataOutputStream out) throws IOException {
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        out.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            out.writeUTF(item.key);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            // Status is stored by its enum name, so renaming a Status constant makes older files
            // fail in read with IllegalArgumentException.
            out.writeUTF(item.status.name());
        }
    }

    /**
     * @throws IllegalArgumentException when a status is not a CacheItem.Status
     */
    public void read(DataInputStream in) throws IOException {
        // Entries are added to what the map already holds, and a key read twice keeps the later
        // one; a count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            items.put(item.key, item);
        }
    }
}
