package com.meldelia.goma;

/**
 * One entry of an AudioCacheMap: where its audio file is, whether that file is cached, and how its
 * download stands.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    /**
     * What a lookup of a missing key gives.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
