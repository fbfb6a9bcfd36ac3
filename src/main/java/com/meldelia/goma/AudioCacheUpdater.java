package com.meldelia.goma;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that owns it (AUDIO_CACHE_FILENAME): that file's
 * map, the registered one or else the one in the file or else a new one, gets KEY cached at PATH
 * with status DOWNLOADED and is written back. Broadcasts SAVED, ERROR or CANCELLED with the
 * request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.meldelia.goma.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(NOTIFICATION_ID);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.meldelia.goma.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.meldelia.goma.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.meldelia.goma.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.write(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcast(result, intent);
    }
}
