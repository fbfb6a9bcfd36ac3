/*
 * Exercises the audio cache service without a device: each test binds or starts AudioCacheService,
 * sends it action intents, then drains the worker services it asked Android to start. Each
 * worker's onHandleIntent runs directly, and the main looper is idled so local broadcasts land in
 * a shared list. Assertions read that list as short result names, and also check the service's
 * map, files on disk and the static map registry. The HTTP server answers any path with a body
 * naming that path. Only .mp3 paths get an audio content type, and paths starting /missing get
 * 404. tearDown stops the server and destroys every service the test created.
 */
package com.meldelia.goma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as Android would: the test plays the host, running each service that
 * AudioCacheService starts with the intent it was started with, and idling the main looper so
 * that local broadcasts arrive. A server on loopback serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of the service's action and broadcast names; results() strips it plus
     * "broadcast." to leave names such as SAVED.
     */
    private static final String PREFIX = "com.meldelia.goma.AudioCache.";
    /**
     * Start of every extra key the service reads or writes.
     */
    private static final String EXTRA = "com.meldelia.goma.extra.";
    /**
     * Every local broadcast received, in arrival order; tests clear it before the step whose
     * results they check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of the services made by create(), destroyed in tearDown; a test may remove its
     * own first to end that service early.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private Application context;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work inline on the calling thread, so a task the service starts has
        // finished before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Registers every result action the tests read; an action left out here would never be
        // recorded, and the test would see a shorter list.
        for (String result : new String[] {"LOADED", "SAVED", "ERROR", "CANCELLED", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(PREFIX + "broadcast." + result);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since every category on an intent
        // must also appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 makes the system pick a free port, which url() reads back from the running
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes();
            // Only .mp3 paths get audio/mpeg, so /page comes back as text/html, which
            // refusedDownloadsAreErrors expects the service to refuse.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Paths starting /missing get 404 with a normal body; for example, /missing.mp3 is
            // audio/mpeg but still 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroys every service still listed, so none outlives its test.
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private String url(String path) {
        // Builds an absolute URL on the loopback server from its host, its picked port and the
        // given path; downloads use this URL as their cache key.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** A created service, as a caller in the app gets it by binding. */
    private AudioCacheService create() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // onBind must return a ServiceBinder; if it returns anything else, the unchecked cast
        // fails with ClassCastException when getService is reached.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private AudioCacheService start(String filename) throws Exception {
        AudioCacheService service = create();
        // Selecting the file queues worker services, which runStartedServices runs to completion;
        // their broadcasts are then dropped so each test sees only the results of its own steps.
        service.selectFile(filename, false);
        runStartedServices();
        broadcasts.clear();
        return service;
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly, as the system delivers a startService intent, with one
        // string extra, flags 0 and start id 1.
        service.onStartCommand(new Intent(PREFIX + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** The host's part: runs one started service's job with the intent it was started with. */
    private void run(Intent intent) throws Exception {
        run(intent, false);
    }

    /** With stopped, the service is stopped before its job runs on, as a stop mid-job leaves it. */
    private void run(Intent intent, boolean stopped) throws Exception {
        // Looks up the worker class the intent names, because started services come from several
        // classes: loader, saver, downloader and updater.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
        // destroy() returns the same controller, so get() still yields the instance whose job then
        // runs, after its onDestroy.
        IntentService service = stopped ? controller.destroy().get() : controller.get();
        // onHandleIntent is protected, so it is reached by reflection; this bypasses
        // IntentService's worker thread and runs the job on the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers the local broadcasts the job posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        // Idling first records broadcasts already queued before any worker's results.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue until it is empty; a service started by a job, such as
        // a saver after a download, is picked up in the same loop, so names lists every worker in
        // start order.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getShortClassName());
            run(intent);
        }
        return names;
    }

    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the shared start, so com.meldelia.goma.AudioCache.broadcast.SAVED becomes
            // SAVED.
            results.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return results;
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        // Saves a map with one queued key and one downloaded key, then checks that a fresh service
        // rebuilds both from the file.
        AudioCacheService service = start("saved.cache");
        service.setStatus("k1", CacheItem.CacheItemStatus.QUEUED);
        service.setCached("k2", true);
        service.setStatus("k2", CacheItem.CacheItemStatus.DOWNLOADED);
        // An empty FILENAME still saves the selected saved.cache, as the later load of that file
        // shows.
        command(service, "SAVE_CACHE", "FILENAME", "");
        assertEquals(List.of(".AudioCacheSaver"), runStartedServices());
        assertTrue(results().contains("SAVED"));
        // The map is clean now: ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(context).getNextStartedService());

        // Ends the first service and clears the static registry entry, so the second service must
        // read the file instead of reusing the map in memory.
        controllers.remove(0).destroy();
        AudioCacheService.registerMap("saved.cache", null);
        broadcasts.clear();
        AudioCacheService second = create();
        second.selectFile("saved.cache", false);
        assertEquals(List.of(".AudioCacheLoader"), runStartedServices());
        assertEquals(List.of("LOADED"), results());
        // The loaded map is the same object registered under the filename.
        assertSame(second.cacheMap, AudioCacheService.getCacheMap("saved.cache"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, second.getItem("k1").status);
        assertTrue(second.isDownloaded("k2"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, second.getItem("k2").status);
    }

    @Test
    public void missingFileIsAnErrorAndALoadWaitsForTheSaveInFlight() throws Exception {
        // No file named new.cache exists yet, so the first load ends in ERROR.
        AudioCacheService service = create();
        service.selectFile("new.cache", false);
        runStartedServices();
        assertEquals(List.of("ERROR"), results());

        service.setStatus("k1", CacheItem.CacheItemStatus.QUEUED);
        command(service, "SAVE_CACHE", "FILENAME", "new.cache");
        // A load sent while the save is still pending starts nothing yet: only the saver is
        // queued, and the loader is started only after the saver has run.
        command(service, "LOAD_CACHE", "FILENAME", "");
        Intent saver = shadowOf(context).getNextStartedService();
        assertNull(shadowOf(context).getNextStartedService());
        run(saver);
        assertEquals(List.of(".AudioCacheLoader"), runStartedServices());
        // SAVED before LOADED shows the load waited for the save; STATUS_CHANGE comes from the
        // setStatus call.
        assertEquals(List.of("ERROR", "STATUS_CHANGE", "SAVED", "LOADED"), results());
    }

    @Test
    public void stoppedLoadsAndDownloadsEndCancelled() throws Exception {
        // Saves first so the later load has a file, then queues a loader and a downloader.
        AudioCacheService service = start("stop.cache");
        service.setStatus("k", CacheItem.CacheItemStatus.QUEUED);
        command(service, "SAVE_CACHE", "FILENAME", "");
        runStartedServices();
        command(service, "LOAD_CACHE", "FILENAME", "");
        service.downloadFile(url("/e.mp3"));
        broadcasts.clear();
        // Runs the loader, then the downloader, in start order, each on a service already
        // destroyed, as after a stop mid-job.
        run(shadowOf(context).getNextStartedService(), true);
        run(shadowOf(context).getNextStartedService(), true);

        assertTrue(results().contains("CANCELLED"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(url("/e.mp3")).status);
        // A cancelled download leaves no partial file at its cache path.
        assertFalse(new File(service.getFilePath(url("/e.mp3"))).exists());
    }

    @Test
    public void mergedFileTakesInTheCurrentMapAndIsDeleted() throws Exception {
        // Writes a second map file, then runs a loader with MERGE_AND_DELETE, which folds that
        // file into main.cache's map.
        AudioCacheService service = start("main.cache");
        service.setStatus("k1", CacheItem.CacheItemStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("k2", CacheItem.CacheItemStatus.ERROR);
        other.write(context, "other.cache");

        run(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(results().contains("LOADED"));
        assertTrue(service.hasItem("k1"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem("k2").status);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("main.cache"));
        // After the merge, the other file has no registered map and no file on disk, and it reads
        // as not found.
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        assertFalse(context.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(context, "other.cache"));
    }

    @Test
    public void mergeKeepsItsOwnDownloadAndDeletesTheOther() throws Exception {
        File own = File.createTempFile("own", ".mp3", context.getCacheDir());
        File theirs = File.createTempFile("theirs", ".mp3", context.getCacheDir());
        List<String> deletes = new ArrayList<>();
        // The listener records each file the map deletes as its key, path and success flag.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deletes.add(key + " " + path + " " + success));
        map.setCached("k", true);
        map.setPath("k", own.getPath());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("k", true);
        other.setPath("k", theirs.getPath());
        other.setStatus("new", CacheItem.CacheItemStatus.QUEUED);

        // Both maps hold a cached file for k, so the map's own path wins; the other map's file is
        // deleted and reported once, and keys only in the other map are added.
        map.mergeFrom(other);
        assertEquals(own.getPath(), map.getFilePath("k"));
        assertTrue(map.hasItem("new"));
        assertTrue(own.exists());
        assertFalse(theirs.exists());
        assertEquals(List.of("k " + theirs.getPath() + " true"), deletes);
    }

    @Test
    public void statusChangesReachTheListenerAndTheBroadcast() throws Exception {
        AudioCacheService service = start("status.cache");
        List<String> heard = new ArrayList<>();
        // Works through the AudioCacheApi interface, so the listener and setStatus are checked as
        // callers of that interface use them.
        AudioCacheApi api = service;
        api.setStatusListener((key, status) -> heard.add(key + "=" + status));
        api.setStatus("k1", CacheItem.CacheItemStatus.ERROR);
        // SET_ITEM takes the status by constant name, here CANCELLED.
        service.onStartCommand(new Intent(PREFIX + "action.SET_ITEM").putExtra(EXTRA + "FROM_URI", "k2")
                .putExtra(EXTRA + "STATUS", "CANCELLED"), 0, 1);
        // Delivers both STATUS_CHANGE broadcasts before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("k1=ERROR", "k2=CANCELLED"), heard);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), results());
        assertEquals("k2", broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("CANCELLED", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, api.getItem("k2").status);
    }

    @Test
    public void downloadsAreCachedAndAutoplayed() throws Exception {
        AudioCacheService service = start("dl.cache");
        // Passes an immutable PendingIntent with the autoplay download; it is expected to be sent
        // as the app's first broadcast once a.mp3 is cached.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertTrue(service.downloadFile(url("/b.mp3")));
        // Two downloaders run, one per URL, and then one saver writes the updated map.
        assertEquals(List.of(".FileDownloader", ".FileDownloader", ".AudioCacheSaver"), runStartedServices());

        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            CacheItem item = service.getItem(url(path));
            assertTrue(item.cached);
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
            assertEquals("audio of " + path, new String(Files.readAllBytes(new File(item.path).toPath())));
        }
        // Each URL gets its own file in the cache.
        assertNotEquals(service.getFilePath(url("/a.mp3")), service.getFilePath(url("/b.mp3")));
        assertTrue(results().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A repeat download of a cached URL starts no worker and reports ALREADY_IN_CACHE instead.
        command(service, "DOWNLOAD", "FROM_URI", url("/a.mp3"));
        assertNull(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results().contains("ALREADY_IN_CACHE"));
        // The service also leaves the foreground in that case.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsAreErrors() throws Exception {
        AudioCacheService service = start("err.cache");
        // One 404 response and one text/html response; each must mark the item ERROR, and the
        // ERROR broadcast must name both the URL and the reason.
        for (String path : new String[] {"/missing.mp3", "/page"}) {
            broadcasts.clear();
            service.downloadFile(url(path));
            runStartedServices();
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(url(path)).status);
            // indexOf finds the first ERROR broadcast; others, such as DOWNLOADING, may come
            // before it.
            Intent error = broadcasts.get(results().indexOf("ERROR"));
            assertEquals(url(path), error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/page") ? "text/html" : "404"));
        }
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = start("owner.cache");
        // Starts a download for owner.cache, then selects current.cache before the download worker
        // has run.
        service.downloadFile(url("/c.mp3"));
        service.selectFile("current.cache", false);
        // The result is written through an updater into owner.cache's file, not into the newly
        // selected map.
        assertTrue(runStartedServices().contains(".AudioCacheUpdater"));

        assertFalse(service.hasItem(url("/c.mp3")));
        // Reads owner.cache straight from storage to see what was recorded there.
        CacheItem item = AudioCacheMap.read(context, "owner.cache").getItem(url("/c.mp3"));
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(new File(item.path).exists());
        assertTrue(results().contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = start("del.cache");
        service.downloadFile(url("/d.mp3"));
        runStartedServices();
        String path = service.getFilePath(url("/d.mp3"));
        broadcasts.clear();
        // DELETE removes the downloaded file, marks the key as not cached and sets its status back
        // to READY.
        command(service, "DELETE", "FROM_URI", url("/d.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url("/d.mp3")));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(url("/d.mp3")).status);
        assertTrue(results().contains("DELETED"));

        // A plain file delete cannot remove a non-empty folder, so a folder used as the cached
        // path makes the delete fail.
        File folder = new File(context.getCacheDir(), "full");
        folder.mkdir();
        new File(folder, "inside").createNewFile();
        service.setCached("k", true);
        service.cacheMap.setPath("k", folder.getPath());
        broadcasts.clear();
        // deleteCachedFile returns true even though the delete fails; the failure reaches callers
        // only as an ERROR broadcast naming the path.
        assertTrue(service.deleteCachedFile("k"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR"), results());
        assertEquals("Unable to delete file " + folder.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
