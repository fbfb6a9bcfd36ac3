/*
 * Declares key-based operations on cached audio items: querying state and path, setting progress,
 * cached flag or status, downloading or deleting, and one status listener.
 */
package com.meldelia.goma;

import android.app.PendingIntent;

/**
 * What a bound caller can do with AudioCacheService's current cache map.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this after each status set, on the thread that set it.
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    void setStatusListener(StatusListener statusListener);
    boolean deleteCachedFile(String key);
    boolean downloadFile(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void setProgress(String key, int progress);
    void setCached(String key, boolean cached);
    void setStatus(String key, CacheItem.CacheItemStatus status);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isDownloaded(String key);
    String getFilePath(String key);
}
