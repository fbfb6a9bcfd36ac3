/*
 * Runs playlist loading, saving and expanding as queued background jobs, one action intent at a
 * time. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * other components can poll progress through readStatus and the is... helpers. Results and
 * failures go out as local broadcasts carrying the filename, playlist id or status name. The last
 * loaded or expanded playlist lives in a static field that outlives the service: expand builds
 * from it and save writes it. Cancel intents are handled in onStartCommand, which flags the
 * instance and cancels the active loader or expander.
 */
package com.meldelia.goma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.meldelia.goma.Playlist.PlaylistFile;
import com.meldelia.goma.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file job of the latest load or save, replaced on each one; onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile PlaylistFile loader;
    private volatile Playlist.Builder expander;
    /**
     * Static, so it survives between service instances and is shared with callers through the get
     * and set methods.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared, so later load or expand intents handled by the
     * same instance report as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Action and broadcast names share this prefix, while extras use a different one.
     */
    private static final String ACTION_PREFIX = "com.meldelia.goma.Audio426291.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.meldelia.goma.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.meldelia.goma.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.meldelia.goma.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.meldelia.goma.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldelia.goma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldelia.goma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldelia.goma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldelia.goma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldelia.goma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * SharedPreferences file holding the status name under PREFERENCES_STATUS.
     */
    public static final String PREFERENCES_FILENAME = "com.meldelia.goma.Audio426291.PlaylistManager";
    public static final String PREFERENCES_STATUS = "STATUS";

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check off. An intent without this extra instead
        // falls back to DateUtils.DAY_IN_MILLIS, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. Cancel leaves the status as
     * the caller set it (LOADING), and FAILED sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new PlaylistFile();

        try {
            // Captured before the file is read, so the age is measured from when the request
            // started, not after the I/O.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled loader returns null without touching the status; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.state == FileState.FAILED) {
                if (loader.state == FileState.FAILED)
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long ageMS = now - loader.timestamp;
            // With maxAgeMS of 86400000 and a timestamp 25 hours old, ageMS is 90000000, which is
            // too large, so the result is STALE. A timestamp later than now gives a negative age
            // and is stale as well; maxAgeMS of 0 skips the whole check.
            if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS)))
            {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(loader, this);
            updateStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent stores it as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component. It returns
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((p != null) && p.contains(PREFERENCES_STATUS))
            s = PlaylistStatus.valueOf(p.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and no file is opened.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here too because the expand path calls this directly after EXPANDED.
        updateStatus(PlaylistStatus.SAVING);

        // While status is SAVING, onDestroy leaves this loader's state alone.
        loader = new PlaylistFile(playlist);

        try {
            loader.state = FileState.RUNNING;
            DataOutputStream stream = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                loader.write(stream);
                loader.state = FileState.FINISHED;
            } catch (IOException e) {
                // The state is marked before rethrowing, so the outer catch turns the failure into
                // ERROR_SAVING.
                loader.state = FileState.FAILED;
                throw e;
            } finally {
                // The nested finally closes the stream even if flush throws. An exception from
                // flush or close after a good write still reaches the outer catch and makes the
                // save an error.
                if (stream != null)
                {
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }

            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            // Skips the trailing error report, which is reached only through the catch.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first, then commit writes the preference synchronously, so readStatus
        // sees the new value once this returns.
        status = newStatus;
        SharedPreferences p = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREFERENCES_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call updateStatus first to report the right
     * reason. The filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, but a loader is left as it is while
        // a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.state == FileState.PENDING) || (loader.state == FileState.RUNNING)))
            loader.state = FileState.CANCELLED;
        // The expander is cancelled only while pending or running; a finished one is left as it
        // is.
        if ((expander != null) && ((expander.state == Playlist.Builder.BuilderState.PENDING)
                || (expander.state == Playlist.Builder.BuilderState.RUNNING)))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, data older than one day counts as stale.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMS);

                // The expander check also sees one left over from an earlier cancelled expand in
                // this instance, which makes this load report as cancelled too.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If loading was OK, broadcast the result.
                if (result != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful load.
                    currentPlaylist = result;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers tell
                    // the reasons apart.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // Expansion starts from the current playlist; with none set, it ends in
                // ERROR_EXPANDING and an error broadcast without an id.
                Playlist source = currentPlaylist;
                Playlist result = null;

                if (source != null) {
                    playlistId = source.id;

                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four arrays.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and it then
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfter = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (getResources() != null) {

                        Resources resources = getResources();
                        // The new playlist takes its id, title and other details from the source;
                        // its tracks come from the four resource arrays.
                        expander = new Playlist.Builder(source.id, source.title);
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descResID);
                        String[] types = resources.getStringArray(typesResID);
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.category = source.category;
                        expander.artwork = source.artwork;
                        result = expander.addTracks(files, titles, descriptions, types)
                                .build();
                    }

                    // Catches a cancel sent from onStartCommand while the builder was running.
                    if ((expander != null) && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the source playlist, before the current playlist is
                        // replaced.
                        AudioService.onPlaylistExpanded(source);

                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(intent2);

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);

                // Writes whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread, while IntentService queues intents for its worker.
        // Handling cancel here lets it reach a job already running instead of waiting behind it.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null)
                loader.state = FileState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        // The intent is still passed on and queued, and onHandleIntent then ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
