package com.meldelia.goma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache: it reports each request's result as a local broadcast,
 * "com.meldelia.goma.NAME.broadcast.RESULT", that carries the extras it is given. Once the service
 * is stopped it counts as cancelled, so a job still running ends in CANCELLED.
 */
abstract class BroadcastingIntentService extends IntentService {
    private final String broadcastPrefix;
    protected volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    BroadcastingIntentService(String name) {
        super(name);
        broadcastPrefix = "com.meldelia.goma." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * For a service started with startForegroundService, on the channel AudioCacheService makes.
     */
    void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    void broadcast(String result, Intent extras) {
        Intent intent = new Intent(broadcastPrefix + result).putExtras(extras);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
