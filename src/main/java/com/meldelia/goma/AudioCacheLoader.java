package com.meldelia.goma;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of the app file FILENAME and registers it with AudioCacheService, then broadcasts
 * LOADED; or FILE_NOT_FOUND, ERROR or CANCELLED. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends BroadcastingIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcast(result, intent);
    }
}
