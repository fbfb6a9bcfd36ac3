/*
 * Checks PlaylistManager by calling its onHandleIntent on the test thread with load, save, expand
 * and cancel intents, then idling the main looper so its local broadcasts reach a recording
 * receiver. handle() returns the first broadcast of each step, and readStatus shows the status the
 * manager stored. The current playlist is static in PlaylistManager, so setUp clears it, and each
 * test sets it before saving or expanding.
 */
package com.meldelia.goma;

import static com.meldelia.goma.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives PlaylistManager with its own intents, as its IntentService worker would, and
 * reads its broadcasts and stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcasts of the current step only, because handle clears the list before each intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // One receiver takes the error action and every playlist result action, so handle sees
        // whatever the step sends first.
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String action : new String[] {BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // A created manager is enough, because the tests call onHandleIntent and onStartCommand
        // themselves.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The current playlist is static, so this clears any value an earlier test left behind.
        setCurrentPlaylist(null);
    }

    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the step broadcast nothing, which fails the test.
        return broadcasts.get(0);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        // Expands with the app's resource arrays for files, titles, descriptions and track types,
        // passed by resource id.
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("pl-1", "Morning");
        builder.author = "Goma";
        // Four parallel arrays with one entry per track; the null description must come back as
        // null after a load.
        return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", null}, new String[] {"audio", "audio"}).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        setCurrentPlaylist(playlist());
        // Saving writes the current playlist to pl.bin and stores SAVED.
        assertEquals(BROADCAST_PLAYLIST_SAVED, handle(intent(ACTION_SAVE, "pl.bin")).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(context));

        setCurrentPlaylist(null);
        // Loads through the intent createLoadIntent builds for that file, after the current
        // playlist was cleared.
        Intent loaded = handle(createLoadIntent(context, "pl.bin"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("pl-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
        Playlist playlist = getCurrentPlaylist();
        // Loading also hands the very same playlist object to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Goma", playlist.author);
        assertNull(playlist.description);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("first", playlist.tracks.get(0).description);
        assertNull(playlist.tracks.get(1).description);
    }

    @Test
    public void loadReportsStaleMissingBadAndUnnamedFiles() throws Exception {
        setCurrentPlaylist(playlist());
        handle(intent(ACTION_SAVE, "old.bin"));
        // Sleeps so the file is older than the 1 ms maximum age passed next, which makes the load
        // STALE.
        Thread.sleep(5);
        Intent stale = handle(intent(ACTION_LOAD, "old.bin").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));
        // Without the extra the maximum age is a day.
        assertEquals(BROADCAST_PLAYLIST_LOADED, handle(intent(ACTION_LOAD, "old.bin")).getAction());

        // A file that was never written gives NOT_FOUND.
        Intent missing = handle(intent(ACTION_LOAD, "missing.bin"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA_STATUS));

        try (FileOutputStream out = context.openFileOutput("text.bin", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // Bytes that do not parse give ERROR_LOADING, and afterwards none of the in-progress
        // checks report true.
        Intent bad = handle(intent(ACTION_LOAD, "text.bin"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, bad.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), bad.getStringExtra(EXTRA_STATUS));
        assertFalse(isLoadingOrExpanding(context));
        assertFalse(isExpanding(context));
        assertFalse(isSavingOrExpanding(context));

        // An empty filename is reported with the general error action rather than NOT_LOADED,
        // still as ERROR_LOADING.
        Intent unnamed = handle(intent(ACTION_LOAD, ""));
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), unnamed.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistWithTheArraysAndSavesIt() {
        setCurrentPlaylist(playlist());
        // Expands the current playlist with the arrays and, because of EXTRA_SAVE_AFTER_EXPANDING,
        // then saves it to expanded.bin.
        Intent expanded = handle(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.bin"));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        // The save follows as the second broadcast of the same step.
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        Playlist playlist = getCurrentPlaylist();
        // The id and author survive expansion, while the track data comes from the arrays.
        assertEquals("pl-1", playlist.id);
        assertEquals("Goma", playlist.author);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Lesson 1", playlist.tracks.get(1).title);
        assertEquals(PlaylistStatus.SAVED, readStatus(context));

        setCurrentPlaylist(null);
        // Reloading the saved file shows that the expanded descriptions were written too.
        handle(createLoadIntent(context, "expanded.bin"));
        assertEquals("The first lesson", getCurrentPlaylist().tracks.get(1).description);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAreErrors() {
        // With no current playlist, expand reports ERROR_EXPANDING, and save sends the error
        // action and stores ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), handle(expandIntent()).getStringExtra(EXTRA_STATUS));
        Intent save = handle(intent(ACTION_SAVE, "none.bin"));
        assertEquals(BROADCAST_ERROR, save.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(context));
    }

    @Test
    public void cancelEndsLaterLoadsAndExpands() {
        setCurrentPlaylist(playlist());
        handle(intent(ACTION_SAVE, "c.bin"));
        // Cancel arrives through onStartCommand, the way a started intent does, before the later
        // intents are handled.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        // Even though c.bin was saved, the load ends as CANCELLED_LOADING.
        Intent load = handle(intent(ACTION_LOAD, "c.bin"));
        assertEquals(BROADCAST_ERROR, load.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), load.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), handle(expandIntent()).getStringExtra(EXTRA_STATUS));
        // The cancelled expand sends one broadcast and leaves CANCELLED_EXPANDING stored.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
    }
}
