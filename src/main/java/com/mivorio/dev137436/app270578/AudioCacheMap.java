/*
 * Keeps one download entry per URI and stores the entries in two forms: a Parcel, for passing the
 * map between components, and a data stream, for the file. Both forms write a count and then, for
 * each entry, its URI, downloaded flag, state name, file path and progress, in that order. Readers
 * never create entries, because getItem falls back to CacheItem.empty(); setters go through entry,
 * which inserts a fresh item on first write. createFilePath and isRecorded work together so that a
 * new cache path clashes neither with a file on disk nor with a path another entry already holds.
 */
package com.mivorio.dev137436.app270578;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries held in memory, keyed by remote URI. Setters create an entry on demand. The
 * map is parcelled to the saver and back from the loader, which keep it in a file with write and
 * read. It is used from the main thread and from the screens' sync tasks, so access is
 * synchronized; the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel writes them; a count of zero or
            // less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a state name that the enum does not
                // define.
                item.state = CacheItem.CacheItemState.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself, so callers must already hold the map's lock; every setter reaches
     * it from inside a synchronized method or block.
     */
    private CacheItem entry(String filePath) {
        CacheItem item = items.get(filePath);
        if (item == null) {
            item = new CacheItem();
            items.put(filePath, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String filePath) {
        CacheItem item = items.get(filePath);
        // A missing key yields the shared empty item rather than null, so hasFile, getProgress,
        // getStatus, getFilePath and getFileName need no null check.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage, where CachePreferences looks for the cache.
     */
    @Override
    public String getCacheDirPath() {
        // Built anew on each call from the external storage root; createFilePath places new files
        // in this folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app270578/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String filePath, int progress) {
        entry(filePath).progress = progress;
    }

    @Override
    public void setProgressStatus(String filePath, int progress, CacheItem.CacheItemState status) {
        // The two setters take the lock separately, so another thread can see the new progress
        // before the new status; only setStatus can notify the listener.
        setProgress(filePath, progress);
        setStatus(filePath, status);
    }

    @Override
    public void setStatus(String filePath, CacheItem.CacheItemState status) {
        Listener changed;
        synchronized (this) {
            CacheItem item = entry(filePath);
            // The listener is captured only when the state really changes, so setting the same
            // state twice notifies once; it is then called after the lock is released, so the lock
            // is not held while it runs.
            changed = item.state != status ? listener : null;
            item.state = status;
        }
        if (changed != null) {
            changed.onStatusChanged(filePath, status);
        }
    }

    /**
     * A new path holds no complete file yet.
     */
    @Override
    public synchronized void setFilePath(String filePath, String toPath) {
        CacheItem item = entry(filePath);
        // toPath must not be null. For example, an entry moved from a.mp3 to 1_a.mp3 loses its
        // downloaded flag, while setting a.mp3 again keeps the flag as it was.
        if (!toPath.equals(item.filePath)) {
            item.downloaded = false;
        }
        item.filePath = toPath;
    }

    @Override
    public synchronized void setComplete(String filePath, boolean complete) {
        entry(filePath).downloaded = complete;
    }

    @Override
    public synchronized boolean contains(String filePath) {
        return items.containsKey(filePath);
    }

    @Override
    public synchronized boolean hasFile(String filePath) {
        // getItem is also synchronized, and Java monitors are reentrant, so taking the same lock
        // again here is allowed.
        return getItem(filePath).downloaded;
    }

    @Override
    public synchronized int getProgress(String filePath) {
        return getItem(filePath).progress;
    }

    @Override
    public synchronized CacheItem.CacheItemState getStatus(String filePath) {
        return getItem(filePath).state;
    }

    @Override
    public synchronized String getFilePath(String filePath) {
        return getItem(filePath).filePath;
    }

    @Override
    public synchronized String getFileName(String filePath) {
        String path = getItem(filePath).filePath;
        // An entry with an empty path gives an empty name rather than a name built from a File.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path in the cache folder named after the URI's file, numbered when a file or another entry
     * already has that name, so that no download overwrites another.
     */
    @Override
    public synchronized String createFilePath(String filePath) {
        // guessFileName derives a file name from the URL, which then serves as the base of every
        // candidate name.
        String name = URLUtil.guessFileName(filePath, null, null);
        File file = new File(getCacheDirPath(), name);
        // Each try prefixes the original name with n and an underscore; the prefixes do not pile
        // up. For example, with a.mp3 on disk and 1_a.mp3 held by another entry, the loop tries
        // a.mp3, then 1_a.mp3, and returns 2_a.mp3.
        for (int n = 1; file.exists() || isRecorded(file.getPath()); n++) {
            file = new File(getCacheDirPath(), n + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Scans every entry's path one by one; it runs only under createFilePath's lock.
     */
    private boolean isRecorded(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // CREATOR must read these five fields per entry in the same order, after this count.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Mirrors read field by field; writeUTF rejects a string longer than 65535 encoded bytes with
     * UTFDataFormatException, an IOException that AudioCacheSaver reports as ERROR.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Not synchronized because the new map is not yet shared with any other thread; a stream that
     * ends early throws EOFException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
