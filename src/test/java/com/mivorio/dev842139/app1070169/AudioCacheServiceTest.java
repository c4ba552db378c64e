/*
 * Drives AudioCacheService under Robolectric. Most tests start the service and call onStartCommand
 * with the intents a screen would send. They then build and run the helper services it asked to
 * start, such as FileDownloader, AudioCacheLoader and AudioCacheSaver, taking each intent from the
 * application's started-service queue. A local HttpServer serves a fixed random tone, a 404, an
 * HTML page and a download that stalls. A LocalBroadcastManager receiver records the cache and
 * downloader broadcasts, and await runs the main looper until the one a test expects arrives. The
 * last test checks AudioCacheMap directly: merging, a save and load round trip, and eviction
 * beyond its size.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by the intents the screens send, with its helper services run from the
 * intents it starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix of the actions, extras and class names the service uses, as in P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev842139.app1070169.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The tone is 204800 bytes, far more than the 8192 that /slow.mp3 sends before it stalls.
     */
    private final byte[] tone = new byte[200 * 1024];
    /**
     * Holds /slow.mp3 after its first 8192 bytes until counted down; it is released once the
     * cancel has been delivered, and again in tearDown so a stalled handler thread can end.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * The recorder adds every broadcast it gets, in order; await removes the intent it returns,
     * and last leaves the list unchanged.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Intents already taken off the application's started-service queue that no startedFor call
     * has claimed yet.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every controller a test builds goes here and is destroyed in tearDown; cache services are
     * inserted at the front.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;

    /**
     * Keeps every intent it gets; the filter built in setUp decides which actions arrive at all.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The fixed seed makes every run serve the same bytes.
        new Random(7).nextBytes(tone);
        // Port 0 lets the system choose a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /slow.mp3 block its own thread while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tone);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 reply whose content type is HTML rather than audio; the failure test expects
            // it to end in ERROR, like the 404.
            byte[] page = "<html>login</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        // Announces the full length and sends the first 8192 bytes, then waits up to 10 seconds on
        // slowRelease; the exceptions are swallowed because the client may close the socket when
        // it cancels.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tone, 0, 8192);
                body.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(tone, 8192, tone.length - 8192);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // One filter covers all the cache broadcast actions plus the two downloader ones the tests
        // read.
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // The registry is static, as in one process; each test starts from an empty one.
        AudioCacheService.registerCache(CACHE_FILE, null);
        // The screen cache file used by the merge and switch tests is emptied too, so entries from
        // one test never reach the next.
        AudioCacheService.registerCache("Audio622482_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Releases a stalled /slow.mp3 handler before the services and the server go down.
        slowRelease.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    @Test
    public void downloadIsCachedWithProgressAndSurvivesARestart() throws Exception {
        AudioCacheService service = startCacheService();
        // As the screens' cache connection does; there is no cache file yet.
        service.setCurrentFile(CACHE_FILE);
        // With no cache file on disk yet, the loader reports ERROR with an empty FILE extra.
        run(AudioCacheLoader.class);
        assertEquals("", await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        String uri = base + "/tone.mp3";

        // The screens' DOWNLOAD intent for "download for offline".
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", false);
        service.onStartCommand(download, 0, 2);
        // The download runs under a foreground notification with this id; further down the test
        // checks that it has been stopped.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // The service only asks for FileDownloader to start; run builds the downloader from that
        // intent, so the download happens at this point.
        Intent request = run(FileDownloader.class);
        assertEquals(uri, request.getStringExtra(P + "extra.FROM_URI"));
        String path = request.getStringExtra(P + "extra.TO_PATH");
        // Downloads are written under the app's files dir.
        assertTrue(path.startsWith(app.getFilesDir().getPath()));

        assertEquals(path, await(P + "AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        Intent downloaded = await(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));

        // The last PROGRESS broadcast reports 204800 bytes done out of 204800.
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(tone.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(tone.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getFilePath(uri));

        // The last download finishing saves the cache file.
        run(AudioCacheSaver.class);
        await(P + "AudioCache.broadcast.SAVED");
        // The cache file is written into the files dir under the name passed to setCurrentFile.
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A new process: the service and its registry are gone, the files stay.
        controllers.remove(0).destroy();
        // Clearing the static registry means the restarted service can learn about the download
        // only from the saved file.
        AudioCacheService.registerCache(CACHE_FILE, null);
        received.clear();

        AudioCacheService restarted = startCacheService();
        restarted.setCurrentFile(CACHE_FILE);
        run(AudioCacheLoader.class);
        // This time the load ends in LOADED rather than ERROR, because the file exists now.
        await(P + "AudioCache.broadcast.LOADED");

        assertTrue(restarted.isCached(uri));
        CacheItem item = restarted.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, restarted.getFilePath(uri));
        // getFilePath gives the same path for the item's file name as for its URI.
        assertEquals(path, restarted.getFilePath(item.fileName));
    }

    @Test
    public void autoplayFiresThePendingIntentAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/tone.mp3";

        // The screens' play request: a PendingIntent to AudioService travels in the DOWNLOAD intent.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The service fires this PendingIntent once the download is done, and Robolectric records
        // it as a started service that startedFor finds by class name.
        PendingIntent playPi = PendingIntent.getService(app, 1, play, 0);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", playPi);
        service.onStartCommand(download, 0, 2);

        run(FileDownloader.class);
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(P + "audio.action.PLAY", startedFor(P + "AudioService").getAction());

        // The same request again finds the file in the cache and starts no download.
        service.onStartCommand(download, 0, 3);
        // Sending the same request again finds the file in the cache and broadcasts
        // ALREADY_IN_CACHE with the same path instead of starting a download.
        assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Because no download started, no foreground notification is left running.
        assertTrue(shadowOf(service).isForegroundStopped());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(delete, 0, 4);

        Intent deleted = await(P + "AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After the delete the entry is still there, back in READY, rather than removed from the
        // map.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void failingDownloadsEndInErrorWithNothingLeftDownloading() throws Exception {
        AudioCacheService service = startCacheService();

        for (String name : new String[] {"/missing.mp3", "/page.mp3", "/none.mp3"}) {
            String uri = (name.equals("/none.mp3") ? "http://127.0.0.1:1" : base) + name;
            Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
            download.putExtra(P + "extra.FROM_URI", uri);
            service.onStartCommand(download, 0, 2);
            // TO_PATH is read before the download runs, so the checks below can show that neither
            // the file nor its .part file is left.
            String path = run(FileDownloader.class).getStringExtra(P + "extra.TO_PATH");

            Intent error = await(P + "AudioCache.broadcast.ERROR");
            // The ERROR broadcast's FILE extra contains the route name of the failed download.
            assertTrue(error.getStringExtra(P + "extra.FILE").contains(name));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isDownloading(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
        }
        // Checked once after the loop: after the last failure no foreground notification is still
        // running.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/slow.mp3";
        // downloadFile is called directly rather than through an intent, and it returns true for a
        // new download.
        assertTrue(service.downloadFile(uri));

        Intent request = startedFor(FileDownloader.class.getName());
        // Built by hand instead of with run, so the same running downloader can receive the CANCEL
        // intent next.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request);
        controllers.add(downloader);
        downloader.create().startCommand(0, 1);
        // Waits until the download has begun while the server holds back everything after the
        // first 8192 bytes.
        await(P + "AudioCache.broadcast.DOWNLOADING");

        // cancelDownload starts FileDownloader with a CANCEL action, and the test delivers that
        // intent to the running controller.
        service.cancelDownload(uri);
        Intent cancel = startedFor(FileDownloader.class.getName());
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // The server is released only after the cancel has been delivered, so the download cannot
        // finish first.
        slowRelease.countDown();

        assertEquals(uri, await(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        String path = request.getStringExtra(P + "extra.TO_PATH");
        // A cancelled download leaves neither the file nor its .part file.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void screenCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // Room for 1024 entries and no eviction listener; the map is saved under the screen cache
        // name.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setPath("http://old/a.mp3", old.generatePath("http://old/a.mp3"));
        old.setCompleted("http://old/a.mp3", true);
        old.setStatus("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
        old.save(app.getFileStreamPath("Audio622482_cache.dat"));

        AudioCacheService service = startCacheService();
        // mergeAndDelete does not load inline: it starts AudioCacheLoader with MERGE_AND_DELETE
        // set to true.
        service.mergeAndDelete("Audio622482_cache.dat");
        Intent load = startedFor(AudioCacheLoader.class.getName());
        assertTrue(load.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        runService(AudioCacheLoader.class, load);
        await(P + "AudioCache.broadcast.LOADED");

        assertTrue(service.isCached("http://old/a.mp3"));
        // The screen file may be deleted after LOADED arrives, so the test polls for its removal.
        awaitTrue(() -> !app.getFileStreamPath("Audio622482_cache.dat").exists());
        // The service also stores notfound_ followed by the file name as true in its
        // AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio622482_cache.dat", false));
    }

    @Test
    public void loadCacheOfAnotherFileSwitchesToIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setPath("http://old/b.mp3", other.generatePath("http://old/b.mp3"));
        other.setCompleted("http://old/b.mp3", true);
        other.setStatus("http://old/b.mp3", CacheItem.CacheState.DOWNLOADED);
        other.save(app.getFileStreamPath("Audio622482_cache.dat"));

        AudioCacheService service = startCacheService();
        service.setCurrentFile(CACHE_FILE);
        run(AudioCacheLoader.class);
        // No CACHE_FILE exists on disk, so the first load ends in ERROR before the switch.
        await(P + "AudioCache.broadcast.ERROR");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // LOAD_CACHE with a FILENAME extra starts another loader, this time for the named file.
        service.onStartCommand(load.putExtra(P + "extra.FILENAME", "Audio622482_cache.dat"), 0, 2);
        run(AudioCacheLoader.class);
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(service.isCached("http://old/b.mp3"));
    }

    @Test
    public void corruptCacheFileEndsInErrorAndLeavesAnEmptyCache() throws Exception {
        // These bytes are not a saved map, so AudioCacheMap.load must throw an IOException.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(CACHE_FILE))) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        try {
            AudioCacheMap.load(app.getFileStreamPath(CACHE_FILE));
            fail("corrupt file loaded");
        } catch (IOException expected) {
            // The loader turns this into its ERROR broadcast.
        }

        AudioCacheService service = startCacheService();
        service.setCurrentFile(CACHE_FILE);
        run(AudioCacheLoader.class);
        // A corrupt file reports ERROR with the same empty FILE extra as a missing one, and the
        // cache is left empty, so an unknown URI reads as NONE.
        assertEquals("", await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(service.isCached("http://old/a.mp3"));
        assertEquals(CacheItem.CacheState.NONE, service.getItem("http://old/a.mp3").state);
    }

    @Test
    public void mapRulesMergeRoundTripAndSizeLimit() throws Exception {
        AudioCacheMap.init(app);
        AudioCacheMap loaded = new AudioCacheMap(1024, null);
        loaded.setStatus("a", CacheItem.CacheState.QUEUED);
        loaded.setStatus("b", CacheItem.CacheState.STOPPED);
        AudioCacheMap current = new AudioCacheMap(1024, null);
        current.setPath("a", current.generatePath("a"));
        current.setCompleted("a", true);
        current.updateProgress("a", 42, CacheItem.CacheState.DOWNLOADED);

        // The current cache's entries win, and they are copies.
        loaded.mergeFrom(current);
        // Setting a to ERROR in current after the merge leaves loaded at DOWNLOADED with progress
        // 42, which shows the merge copied the entry; b, which only loaded held, stays STOPPED.
        current.setStatus("a", CacheItem.CacheState.ERROR);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(42, loaded.getItem("a").progress);
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.CacheState.STOPPED, loaded.getStatus("b"));

        File file = new File(app.getFilesDir(), "round.dat");
        loaded.save(file);
        AudioCacheMap back = AudioCacheMap.load(file);
        assertEquals(loaded.getFilePath("a"), back.getFilePath("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, back.getStatus("a"));
        assertEquals(CacheItem.CacheState.STOPPED, back.getStatus("b"));
        // No .tmp file is left next to the saved one.
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // Beyond its size the oldest entry goes, and its file with it.
        final List<String> deletedKeys = new ArrayList<>();
        // Room for two entries; the listener records each evicted key and adds "!" when its file
        // could not be deleted.
        AudioCacheMap small = new AudioCacheMap(2, (key, path, success) -> deletedKeys.add(key + (success ? "" : "!")));
        File first = new File(small.generatePath("http://x/1.mp3"));
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), new byte[] {1});
        small.setPath("http://x/1.mp3", first.getPath());
        small.setStatus("http://x/2.mp3", CacheItem.CacheState.QUEUED);
        small.setStatus("http://x/3.mp3", CacheItem.CacheState.QUEUED);
        // Adding the third key evicts 1.mp3, the oldest; its file existed and was deleted, so the
        // single record is the key without "!".
        assertEquals(1, deletedKeys.size());
        assertEquals("http://x/1.mp3", deletedKeys.get(0));
        assertFalse(first.exists());
        // An evicted key reads as NONE, the same as a key that was never added.
        assertEquals(CacheItem.CacheState.NONE, small.getStatus("http://x/1.mp3"));
    }

    private AudioCacheService startCacheService() {
        // Only create() is called; the tests call onStartCommand and other methods on the instance
        // themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Inserting at index 0 lets controllers.remove(0) reach the newest cache service.
        controllers.add(0, controller);
        return controller.get();
    }

    private Intent run(Class<? extends Service> type) {
        // Takes the intent the code under test asked to start for that class, then starts the
        // service with it; the intent is returned so tests can read its extras.
        Intent intent = startedFor(type.getName());
        runService(type, intent);
        return intent;
    }

    private <T extends Service> void runService(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent);
        controllers.add(controller);
        controller.create().startCommand(0, 1);
    }

    private Intent startedFor(String className) {
        Intent intent;
        // Each getNextStartedService call removes an intent from the queue, so all of them are
        // kept in started, in order, until a later call claims them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent candidate : started) {
            if (candidate.getComponent() != null && className.equals(candidate.getComponent().getClassName())) {
                // Removing while iterating is harmless because the method returns at once; the
                // oldest intent for the class is the one claimed.
                started.remove(candidate);
                return candidate;
            }
        }
        throw new AssertionError("nothing started for " + className + " in " + started);
    }

    /** Lets the main looper run until a broadcast with this action arrives, and takes it. */
    private Intent await(String action) throws InterruptedException {
        // The limit is 10 seconds; idle runs everything posted to the main looper, and the sleep
        // gives the server and worker threads time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The intent is removed so that a later await for the same action waits for a
                    // new broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    private void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never becomes true
            // fails the assertion instead of looping forever.
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Intent last(String action) {
        // Unlike await, this does not run the looper or remove anything; it returns the most
        // recent matching broadcast already recorded.
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }
}
