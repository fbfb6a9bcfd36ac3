package com.meldelia.goma;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio items of one cache file, by key (the audio URL). Setting an item's status tells
 * statusListener. The map is read from and written to an app file by the loader, saver and
 * updater services, on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * One shared empty map, never the one a service works on.
     */
    static final AudioCacheMap placeholder = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's items that this map lacks or has not downloaded. Where both hold a
     * downloaded file for a key at different paths, this map's file stays and the other's is
     * deleted, and deleteListener hears whether it was.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (own == null || !own.cached) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.cached && !own.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }

    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    void setStatus(String key, CacheItem.CacheItemStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The folder downloads go to: Music on the external storage.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory() whose name is made from the key, so each key has its own.
     */
    String generatePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for an unreadable one; an
     * unknown status name gives IllegalArgumentException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = stream.readInt(); count > 0; count--) {
                CacheItem item = cacheMap.item(stream.readUTF());
                item.path = stream.readUTF();
                item.cached = stream.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(stream.readUTF());
                item.progress = stream.readInt();
            }
        } finally {
            stream.close();
        }
        return cacheMap;
    }

    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            stream.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                stream.writeUTF(entry.getKey());
                stream.writeUTF(entry.getValue().path);
                stream.writeBoolean(entry.getValue().cached);
                stream.writeUTF(entry.getValue().status.name());
                stream.writeInt(entry.getValue().progress);
            }
        } finally {
            stream.close();
        }
    }
}
