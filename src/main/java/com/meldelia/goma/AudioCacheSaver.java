package com.meldelia.goma;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that app file, then
 * broadcasts SAVED; or ERROR or CANCELLED. Each broadcast carries FILENAME.
 */
public class AudioCacheSaver extends BroadcastingIntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(NOTIFICATION_ID);
        final String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
