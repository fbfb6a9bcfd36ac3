/*
 * Keeps one audio cache map as the current one, recording each downloaded item's status, path and
 * cached flag, and hands work to separate downloader, saver, loader and updater services through
 * intents. Their results come back as local broadcasts to four inner receivers, which update the
 * map and send the service's own AudioCache broadcasts. A static registry keyed by filename shares
 * maps with those services. A load asked for while a save runs waits in queuedFilename until the
 * saver reports back. While activeDownloads is above zero the service runs in the foreground with
 * a progress notification.
 */
package com.meldelia.goma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Stamped on every status change, after a merge and after a load; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save started, copied into lastSaveTime only on the saver's SAVED result.
     * For example, a save starting at 1000 with a change at 1005 and SAVED at 1010 leaves
     * lastSaveTime at 1000, so the change is still counted as dirty.
     */
    private long saveStartTime;
    /**
     * Name of the file backing cacheMap; empty until selectFile runs. download tags each request
     * with it so results can be routed if the current file changes meanwhile.
     */
    String currentFilename = "";

    /**
     * Empty when no save or load is in flight; onCreate and the receivers reset both to "".
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Holds one waiting load at a time; a second request during the same save replaces the first.
     */
    private String queuedFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheApi.StatusListener statusListener;
    /**
     * Shared by all instances and by the other services that look maps up by filename; stays null
     * until the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty filenames are ignored; a null map removes that filename's entry instead of
     * storing it.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet, so callers must
     * check the result.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast carrying the
     * formatted path message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction; onCreate replaces it again if it is null or the shared placeholder.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastChangeTime here is what makes any status change mark the cache dirty. The
     * STATUS_CHANGE broadcast carries the status as its enum name, and the optional external
     * listener is called after the broadcast.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            {
                final String action = "com.meldelia.goma.AudioCache.broadcast.STATUS_CHANGE";
                Intent intent = new Intent();
                intent.setAction(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.meldelia.goma.extra.STATUS", status.name());
                intent.putExtra("com.meldelia.goma.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Keys this service has started or seen begin downloading. The set is reset to null once it
     * empties, so every reader goes through isPending, which checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per started download and lowered on each terminal result that belongs to this
     * service; it is clamped at zero, and reaching zero triggers a save and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * Dirty only when a status change happened strictly after the last confirmed save. A change
     * and a save in the same millisecond count as clean. lastSaveTime is set only by the saver's
     * SAVED result for the file being saved, to the time that save started.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Called when the last active download ends and in onDestroy, so only changed state is
     * written.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            startSave(currentFilename, cacheMap);
        }
    }
    /**
     * A second request for a file already being saved is dropped rather than queued.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first lets the saver service find the map through getCacheMap by filename.
        registerMap(filename, cacheMap);
        intent.putExtra("com.meldelia.goma.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded before the saver starts so changes made during the save keep the cache dirty
        // afterwards.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Writes a notfound_ flag for the filename into the service's private preferences; apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) { return; }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    /**
     * Reads the flag written by markNotFound; a missing entry or missing preferences give false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) { return false; }
        boolean notFound = false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * The set is created lazily; adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Built once and reused, so each progress update only changes text and progress. The
     * "audio_cache" channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        final String action = "com.meldelia.goma.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldelia.goma.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reports that the named cache file has been adopted as current or merged into it.
     */
    final void broadcastLoaded(final String filename) {
        {
            final String action = "com.meldelia.goma.AudioCache.broadcast.LOADED";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.meldelia.goma.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }
    final void broadcastErrorMessage(String key, String message) {
        final String action = "com.meldelia.goma.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldelia.goma.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.meldelia.goma.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for downloads of the current map and for updater results for other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        final String action = "com.meldelia.goma.AudioCache.broadcast.DOWNLOADED";
        {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.meldelia.goma.extra.FROM_URI", key);
            intent.putExtra("com.meldelia.goma.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }
    final void broadcastDeleted(String key, String path) {
        final String action = "com.meldelia.goma.AudioCache.broadcast.DELETED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldelia.goma.extra.FROM_URI", key);
        intent.putExtra("com.meldelia.goma.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when a save or load for this file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        {
            final String action = "com.meldelia.goma.AudioCache.broadcast.CANCELLED";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.meldelia.goma.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Results for any filename other than the one being saved are ignored. Each of the three
     * outcomes clears savingFilename and starts the queued load; only SAVED moves lastSaveTime, so
     * after CANCELLED or ERROR the cache stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meldelia.goma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) { return; }
                lastSaveTime = saveStartTime;
                {
                    final String broadcastAction = "com.meldelia.goma.AudioCache.broadcast.SAVED";
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastAction);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.meldelia.goma.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Must be cleared before loadFile runs, otherwise loadFile would see a save still
                // running and queue the file again.
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    // loadFile already clears a matching queue entry when it starts; this also
                    // clears it when loadFile returned early, such as for a file already loading.
                    queuedFilename = "";
                }
            } else if ("com.meldelia.goma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) { return; }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.meldelia.goma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) { return; }
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader results. In MERGE_AND_DELETE mode, a file loaded under another name is folded
     * into the current cache and then removed; otherwise a finished load is adopted only when it
     * is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meldelia.goma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.meldelia.goma.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop the loaded file
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        // Nothing to merge when the loaded file is the current one or no map was
                        // registered under its name.
                        if (filename.equals(currentFilename) || cacheMap == null) { return; }
                        cacheMap.deleteListener = deleteListener;
                        cacheMap.statusListener = statusChangeListener;
                        if (cacheMap != AudioCacheService.this.cacheMap) {
                            if (AudioCacheService.this.cacheMap != null) {
                                // The loaded map takes in the entries of the map in use before
                                // replacing it.
                                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                        }
                        AudioCacheService.this.cacheMap = cacheMap;
                        // From here on the merged map is served and saved under the current
                        // filename, not the loaded one.
                        registerMap(currentFilename, AudioCacheService.this.cacheMap);

                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            // The result of deleting the merged file is not used.
                            FileDeleteTask.FileDeleteCallback deleteCallback = new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(final boolean success) {
                                }
                            };
                            FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                            deleteTask.execute(path);
                        }
                        // Flags the merged-away file as not found and drops its registry entry;
                        // cacheMaps is non-null here because getCacheMap just returned a map from
                        // it.
                        markNotFound(AudioCacheService.this, filename);
                        cacheMaps.remove(filename);

                        // Marks the cache dirty so the merged contents get saved under the current
                        // filename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                    if (filename.equals(currentFilename)) {
                        // With force, selectFile adopts the map registered under this name and
                        // merges the map in use into it; if none is registered it creates an empty
                        // map and starts another load.
                        selectFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.meldelia.goma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.meldelia.goma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found, with no error
                // broadcast.
                if (intent.getBooleanExtra("com.meldelia.goma.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.meldelia.goma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
                // Loader errors in merge mode are silent; otherwise they are reported only for the
                // file being loaded.
                if (!intent.getBooleanExtra("com.meldelia.goma.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. ownerFilename is the AUDIO_CACHE_FILENAME tag download put on
     * the request; an event is handled against the current map when that owner is current or the
     * current map reports the key through hasItem.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String ownerFilename = intent.getStringExtra("com.meldelia.goma.extra.AUDIO_CACHE_FILENAME");
            boolean thisIsCurrent = ownerFilename != null && ownerFilename.equals(currentFilename);
            if ("com.meldelia.goma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (thisIsCurrent || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.meldelia.goma.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Also records downloads started outside download(), so their later results
                    // lower the counter.
                    addPending(key);
                    {
                        final String broadcastAction = "com.meldelia.goma.AudioCache.broadcast.DOWNLOADING";
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastAction);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.meldelia.goma.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.meldelia.goma.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.meldelia.goma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (thisIsCurrent || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.meldelia.goma.extra.TO_PATH");
                    // Marks the item cached before the status change, so listeners notified of
                    // DOWNLOADED already see it cached.
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.meldelia.goma.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.meldelia.goma.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the key is removed below, since removing it would make isPending
                    // false.
                    boolean updateDownloads = thisIsCurrent || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    // Only downloads of the current file or ones this service tracked as pending
                    // count against activeDownloads.
                    if (updateDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                }

                // For another file's download, the block above may already have updated the
                // current map; the updater is started as well to record the result in that file's
                // own cache.
                if (thisIsCurrent) return;
                // The download belongs to another cache file: let the updater record it there
                String path = intent.getStringExtra("com.meldelia.goma.extra.TO_PATH");
                if (ownerFilename == null || ownerFilename.isEmpty() || path == null || path.isEmpty()) {
                    return;
                }
                Intent updaterIntent = new Intent("com.meldelia.goma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                // Copies every downloader extra, including the autoplay ones, before the routing
                // extras are set.
                updaterIntent.putExtras(intent.getExtras());
                updaterIntent.putExtra("com.meldelia.goma.extra.AUDIO_CACHE_FILENAME", ownerFilename);
                updaterIntent.putExtra("com.meldelia.goma.extra.KEY", key);
                updaterIntent.putExtra("com.meldelia.goma.extra.PATH", path);

                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                return;
            }
            // Progress events only update the notification; map status and counters are left
            // alone.
            if ("com.meldelia.goma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (thisIsCurrent || cacheMap.hasItem(key)) {
                    long progress = intent.getLongExtra("com.meldelia.goma.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.meldelia.goma.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.meldelia.goma.extra.TO_PATH");
                    String text = "";
                    // The notification shows only the last path segment: "/a/b/song.mp3" gives
                    // "song.mp3", and with no '/' a backslash is used, so "c:\x\y.mp3" gives
                    // "y.mp3".
                    if (path != null) {
                        text = path;
                        int pos = text.lastIndexOf('/');
                        if (pos < 0) {
                            pos = text.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            text = text.substring(pos + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress; missing extras default to
                    // 0.
                    Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.meldelia.goma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (!thisIsCurrent && !cacheMap.hasItem(key)) {
                    return;
                }
                // The item is marked CANCELLED even when the counter is left alone.
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                if (thisIsCurrent || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.meldelia.goma.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (!thisIsCurrent && !cacheMap.hasItem(key)) {
                    return;
                }
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                String message = intent.getStringExtra("com.meldelia.goma.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is forwarded with the key; otherwise the
                // generic error broadcast is sent.
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(key, message);
                } else {
                    broadcastError();
                }
                if (thisIsCurrent || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater for downloads that belong to other cache files. DOWNLOADED
     * is broadcast on success either way, but activeDownloads and pendingDownloads change only for
     * keys this service still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.meldelia.goma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.KEY");
                if (key == null || key.length() <= 0) { return; }
                String path = intent.getStringExtra("com.meldelia.goma.extra.PATH");
                // Autoplay fires only here for forwarded downloads, after the updater reports the
                // file saved.
                if (intent.getBooleanExtra("com.meldelia.goma.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.meldelia.goma.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                boolean updateDownloads = isPending(key);
                if (updateDownloads) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.meldelia.goma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.meldelia.goma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.goma.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Android needs a public no-argument constructor to create the service.
     */
    public AudioCacheService() {
    }

    /**
     * Looks the file's map up in the registry. With none registered, a new empty map is registered
     * and filled by an asynchronous load; otherwise the registered map gets this service's
     * listeners. currentFilename is set in both cases.
     */
    final void selectFile(final String filename, final boolean force) {
        AudioCacheMap tmpCacheMap = getCacheMap(filename);
        if (tmpCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            tmpCacheMap.deleteListener = deleteListener;
            tmpCacheMap.statusListener = statusChangeListener;
            // Without force the map in use is simply replaced, its entries not carried over.
            if (force) {
                if (cacheMap != null) {
                    if (tmpCacheMap != cacheMap) {
                        tmpCacheMap.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = tmpCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves the map in use under the given name.
     */
    final void saveFile(final String filename) {
        startSave(filename, cacheMap);
    }
    /**
     * A load for a file already loading is dropped.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) { return; }
        // While a save runs, the load waits in queuedFilename until the saver's result arrives.
        if (savingFilename != null && savingFilename.length() > 0) { queuedFilename = filename; return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldelia.goma.extra.FILENAME", filename);
        // Set before the loader starts so its LOADED result can be matched against it.
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }
    /**
     * Returns false when there is no map, no key, ConnectivityChecker.isConnected() returns false
     * or the item is not downloaded. Otherwise returns true at once: a missing file or empty path
     * is reset to READY without a broadcast, and an existing file is deleted by a background task
     * whose result is broadcast later.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()) {
            if (cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (!file.exists()) {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                    } else {
                        FileDeleteTask.FileDeleteCallback deleteCallback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(final boolean deleted) {
                                if (deleted) {
                                    // Runs after the background delete, so the item stays marked
                                    // cached until the file is gone.
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                        deleteTask.execute(path);
                    }
                } else {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }
    /**
     * A key that is already pending returns true without starting anything. The foreground
     * notification starts and activeDownloads goes up only when the downloader is started.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The pending check comes before the null checks; isPending itself returns false for a
        // null key.
        if (isPending(key)) { return true; }
        if (cacheMap == null || key == null || key.length() <= 0) { return false; }
        // A downloaded item whose file still exists is only set READY and announced as
        // ALREADY_IN_CACHE; if the file is gone it falls through to a fresh download.
        if (!overwrite && cacheMap.isDownloaded(key)) {
            String path = cacheMap.getFilePath(key);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                {
                    final String action = "com.meldelia.goma.AudioCache.broadcast.ALREADY_IN_CACHE";
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldelia.goma.extra.FROM_URI", key);
                    intent.putExtra("com.meldelia.goma.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                }
                return true;
            }
        }
        // Returns false when offline before the counter or the foreground state change.
        if (!ConnectivityChecker.isConnected()) { return false; }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Raised before going foreground; each DOWNLOADED, CANCELLED or ERROR result for this key
        // lowers it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();
        // The generated path is stored on the item first, and TO_PATH is then read back from the
        // map.
        String path = cacheMap.generatePath(key);
        cacheMap.setPath(key, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.meldelia.goma.extra.FROM_URI", key);
        intent.putExtra("com.meldelia.goma.extra.TO_PATH", cacheMap.getFilePath(key));
        intent.putExtra("com.meldelia.goma.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.meldelia.goma.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell, when results arrive, whether the download still belongs to the
        // current file.
        intent.putExtra("com.meldelia.goma.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.meldelia.goma.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.meldelia.goma.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.meldelia.goma.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.meldelia.goma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);
        // Added after the downloader starts; a later call for the same key then returns true at
        // the first check.
        addPending(key);
        return true;
    }

    /**
     * Only one external listener is kept; a new one replaces the old and null clears it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener statusListener) {
        this.statusListener = statusListener;
    }
    /**
     * Each delegate below does nothing, or returns an empty default, when there is no map, as
     * after onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }
    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; low importance with lights, vibration and badge off
        // keeps progress updates quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The placeholder map is never used as the live cache; a fresh map replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.placeholder) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldelia.goma.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meldelia.goma.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.meldelia.goma.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.meldelia.goma.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.meldelia.goma.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldelia.goma.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldelia.goma.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.meldelia.goma.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.meldelia.goma.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.meldelia.goma.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches five actions. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * filename is given; SAVE_CACHE with ONLY_IF_CHANGED saves only when isDirty is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.meldelia.goma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.meldelia.goma.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.meldelia.goma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.meldelia.goma.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.meldelia.goma.AudioCache.action.SET_ITEM")) {
            String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
            // STATUS must hold a CacheItemStatus constant name, since valueOf parses it.
            setStatus(key, CacheItem.CacheItemStatus.valueOf(intent.getStringExtra("com.meldelia.goma.extra.STATUS")));
        } else if (action.equals("com.meldelia.goma.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.meldelia.goma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.meldelia.goma.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.goma.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.meldelia.goma.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.meldelia.goma.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY keeps Android from restarting the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }
}
