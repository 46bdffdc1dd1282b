/*
 * Drives the audio cache end to end under Robolectric against an in-process HTTP server on the
 * loopback interface. It covers AudioCacheService requests, the FileDownloader services they
 * start, the loader and saver of the cache index, and the local broadcasts all of them send.
 * Started services never run by themselves: a test takes the intent a service asked for with
 * nextStarted and runs it through a ServiceController. It then calls awaitStop to wait for the
 * IntentService worker before draining the main looper. Every local broadcast lands in one list
 * that the assertions filter by action.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.brilaRia.aghani.hazina.music";
    /**
     * Served by /song.mp3 and compared byte for byte with each cached copy.
     */
    private static final byte[] SONG = bytes(5000);
    // Over the downloader's 2 MB progress step.
    private static final byte[] BIG = bytes(3 * 1024 * 1024 + 1000);

    /**
     * Filled on the main looper by recorder; entries appear only after the looper is idled, which
     * all() does first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds every service built here so tearDown can destroy it. A test that destroys one itself
     * removes it, so tearDown does not destroy it a second time.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Handshake with the /slow.mp3 handler. slowStarted opens once 65,536 bytes are out, and the
     * handler sends the rest only after slowRelease opens or 10 seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // File deletes run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        // Port 0 lets the system pick a free port; base reads it back from getAddress, so no fixed
        // port can clash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", answer("audio/mpeg", SONG));
        server.createContext("/big.mp3", answer("audio/mpeg", BIG));
        server.createContext("/missing.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends the 404 with no body. It is one of the three errors the
                // downloader test counts.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        // The charset parameter shows that the text/html rule in downloadRequest still matches;
        // the tests expect "Unacceptable content-type." for this path.
        server.createContext("/page.mp3", answer("text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends a part, then waits until the test has sent its cancel.
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Announces the whole BIG length up front, so after the first part the client
                // keeps waiting on the socket for the rest.
                exchange.sendResponseHeaders(200, BIG.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(BIG, 0, 65536);
                    out.flush();
                    slowStarted.countDown();
                    // The timeout bounds the wait if no test releases it, so the server thread is
                    // not left blocked.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(BIG, 65536, BIG.length - 65536);
                    out.close();
                } catch (IOException | InterruptedException e) {
                    // the downloader stopped reading
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + ".FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Frees a /slow.mp3 handler that may still be waiting, before stop(0) closes the server at
        // once.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The broadcast manager outlives the test: the services must let go of it.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void downloadIntentCachesTheFileAndStartsAutoplay() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService cache = controller.get();
        String uri = base + "/song.mp3";
        Intent download = new Intent(P + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + ".extra.FROM_URI", uri);
        download.putExtra(P + ".extra.AUTOPLAY", true);
        download.putExtra(P + ".extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));

        // The cache service does not download itself. It asks for a FileDownloader start, which
        // nextStarted takes and startDownloader runs as start id 1.
        controller.withIntent(download).startCommand(0, 1);
        awaitStop(startDownloader(nextStarted(FileDownloader.class)), 1);

        assertNotNull(received(P + ".AudioCache.broadcast.DOWNLOADING"));
        assertEquals(uri, received(P + ".AudioCache.broadcast.DOWNLOADED").getStringExtra(P + ".extra.FROM_URI"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        File file = new File(cache.getCacheFolder(), item.fileName);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // LocalBroadcastManager sends do not reach the application's broadcast list, so its first
        // entry is the autoplay PendingIntent firing.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The foreground notification is gone once the only download has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds it in the cache: no download, and no notification left behind.
        controller.withIntent(download).startCommand(0, 2);
        assertNotNull(received(P + ".AudioCache.broadcast.ALREADY_IN_CACHE"));
        // getNextStartedService takes intents off the queue as they are read, so null here means
        // this request asked for no new start.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With OVERWRITE it is fetched again.
        Files.write(file.toPath(), new byte[] {1});
        // The one-byte file written above turns back into SONG only if the cached copy really was
        // fetched again.
        download.putExtra(P + ".extra.OVERWRITE", true);
        controller.withIntent(download).startCommand(0, 3);
        awaitStop(startDownloader(nextStarted(FileDownloader.class)), 1);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void boundServiceQueuesCancelsAndReportsFailedDownloads() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        // Reaches the instance a bound client would get, through onBind and ServiceBinder. The raw
        // cast is needed because onBind returns a plain IBinder.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        String uri = base + "/slow.mp3";

        assertTrue(cache.enqueueDownload(uri));
        assertTrue(cache.contains(uri));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        assertFalse(cache.isDownloaded(uri));
        // Held back rather than run, so this slow download is still under way when the cancels
        // arrive below.
        Intent download = nextStarted(FileDownloader.class);
        // Already pending: not started twice.
        assertTrue(cache.enqueueDownload(uri));
        assertNull(shadowOf(app).getNextStartedService());

        // Two more wait behind it; one of them is cancelled before its turn.
        String queued = base + "/queued.mp3";
        String song = base + "/song.mp3";
        cache.enqueueDownload(queued);
        Intent queuedDownload = nextStarted(FileDownloader.class);
        cache.enqueueDownload(song);
        Intent songDownload = nextStarted(FileDownloader.class);

        // The downloader is on the first when the cancels arrive.
        ServiceController<FileDownloader> downloader = startDownloader(download);
        // Waits until the first 65,536 bytes are out, so the worker is inside the /slow.mp3
        // transfer before more intents are delivered.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Queued on the IntentService behind the slow download as start id 2; its cancel is
        // delivered before its turn comes.
        downloader.withIntent(queuedDownload).startCommand(0, 2);
        // cancelDownload asks for a FileDownloader start of its own, delivered as id 3; the cancel
        // for uri becomes id 4.
        cache.cancelDownload(queued);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 3);
        cache.cancelDownload(uri);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 4);
        // Only now may the slow transfer go on. The CANCELLED and no-file assertions hold only if
        // the cancel for uri took effect before these bytes arrive.
        slowRelease.countDown();
        // Waiting for id 4 also covers ids 1 to 3, since an IntentService handles its starts in
        // order.
        awaitStop(downloader, 4);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertNull(received(P + ".FileDownloader.broadcast.DOWNLOADED"));
        // Each cancel reported once; the queued track never asked for (the server has no such file).
        assertEquals(2, all(P + ".FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
        assertNull(received(P + ".FileDownloader.broadcast.ERROR"));
        // The third is still counted until it ends.
        assertFalse(shadowOf(cache).isForegroundStopped());
        // Delivered only now, so the service had a pending download the whole time the cancels
        // were handled.
        downloader.withIntent(songDownload).startCommand(0, 5);
        awaitStop(downloader, 5);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(song).state);
        // The notification ends once no download is pending.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A failed download is marked and reported for its uri.
        String page = base + "/page.mp3";
        cache.enqueueDownload(page);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 6);
        awaitStop(downloader, 6);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        Intent error = received(P + ".AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra(P + ".extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
    }

    @Test
    public void deleteIntentRemovesTheFileAndItsMark() throws Exception {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService cache = controller.get();
        String uri = base + "/song.mp3";
        cache.enqueueDownload(uri);
        awaitStop(startDownloader(nextStarted(FileDownloader.class)), 1);
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        // An intent without an action is ignored.
        controller.withIntent(new Intent(app, AudioCacheService.class)).startCommand(0, 2);
        // Offline nothing is fetched and no notification stays up, but a cached file still goes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.enqueueDownload(base + "/big.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        Intent delete = new Intent(P + ".AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + ".extra.FROM_URI", uri);
        controller.withIntent(delete).startCommand(0, 3);
        // The delete itself runs at once through the overridden executor; idling the main looper
        // delivers its result before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(file.getPath(), received(P + ".AudioCache.broadcast.DELETED").getStringExtra(P + ".extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // READY rather than gone: the item stays in the index after its file is removed.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void cacheIndexIsSavedLoadedAndMerged() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // An index written straight to a second file, to be merged later; b is marked downloaded
        // only there.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        older.setDownloaded(b, true);
        older.save(app, "screen_cache.dat");

        ServiceController<AudioCacheService> first = cacheService();
        // Selecting a cache asks for an AudioCacheLoader, which runNext runs to fill the service's
        // map.
        first.get().selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        first.get().setProgressWithState(a, 42, CacheItem.CacheState.STOPPED);
        // Asks for an AudioCacheSaver; it runs below, after one more change.
        first.withIntent(new Intent(P + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)).startCommand(0, 1);
        // Changed while the saver runs: still to be saved after it.
        Thread.sleep(5);
        // runNext for the ONLY_IF_CHANGED save below fails in nextStarted unless a saver was
        // started, so this change must still count as unsaved.
        first.get().setState(base + "/c.mp3", CacheItem.CacheState.QUEUED);
        runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", received(P + ".AudioCache.broadcast.SAVED").getStringExtra(P + ".extra.FILENAME"));
        first.withIntent(new Intent(P + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + ".extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        first.destroy();
        // Already destroyed, so tearDown must not destroy it again.
        services.remove(first);
        // Drops start intents left by the first service, so the next nextStarted sees only the
        // second service's.
        shadowOf(app).clearStartedServices();
        // A new process: nothing in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService second = cacheService().get();
        second.selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // State and progress came back from audio_cache.dat, since the map in memory was cleared.
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem(a).state);
        assertEquals(42, second.getItem(a).progress);

        second.requestMerge("screen_cache.dat");
        runNext(AudioCacheLoader.class);
        // a keeps its own STOPPED state through the merge; b gains its downloaded mark from the
        // merged file, which is then deleted.
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem(a).state);
        assertTrue(second.isDownloaded(b));
        assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
        // Merged once: not asked for again.
        second.requestMerge("screen_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloaderReportsProgressAndStopsOnCancel() throws Exception {
        File folder = app.getCacheDir();
        // A CANCEL with nothing but its action stops whatever is downloading.
        ServiceController<FileDownloader> downloader = startDownloader(downloadRequest(base + "/slow.mp3", new File(folder, "slow.mp3")));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + ".FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // Delivered while the worker is blocked in the slow transfer, as start id 2.
        downloader.withIntent(cancel).startCommand(0, 2);
        slowRelease.countDown();
        awaitStop(downloader, 2);
        assertNotNull(received(P + ".FileDownloader.broadcast.CANCELLED"));
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(folder, "slow.mp3").exists());

        // The next download in the same service is not taken for cancelled.
        downloader.withIntent(downloadRequest(base + "/big.mp3", new File(folder, "big.mp3"))).startCommand(0, 3);
        awaitStop(downloader, 3);
        List<Intent> progress = all(P + ".FileDownloader.broadcast.PROGRESS");
        // Two reports for BIG's 3,146,728 bytes; the last gives the full size in both
        // PROGRESS_BYTES and TOTAL_BYTES.
        assertEquals(2, progress.size());
        Intent last = progress.get(1);
        assertEquals(BIG.length, last.getLongExtra(P + ".extra.PROGRESS_BYTES", 0));
        assertEquals(BIG.length, last.getLongExtra(P + ".extra.TOTAL_BYTES", 0));
        assertNotNull(received(P + ".FileDownloader.broadcast.DOWNLOADED"));
        assertArrayEquals(BIG, Files.readAllBytes(new File(folder, "big.mp3").toPath()));
        // No ERROR shows that the earlier cancel did not carry over to this download.
        assertNull(received(P + ".FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void downloaderReportsHtmlMissingFilesAndOtherSchemesAsErrors() throws Exception {
        File folder = app.getCacheDir();
        ServiceController<FileDownloader> downloader = startDownloader(downloadRequest(base + "/page.mp3", new File(folder, "page.mp3")));
        downloader.withIntent(downloadRequest(base + "/missing.mp3", new File(folder, "missing.mp3"))).startCommand(0, 2);
        // A file: URI for a file that was never created; it must end as an ERROR rather than a
        // copy.
        downloader.withIntent(downloadRequest(new File(folder, "local.mp3").toURI().toString(), new File(folder, "copy.mp3"))).startCommand(0, 3);
        awaitStop(downloader, 3);

        assertEquals(3, all(P + ".FileDownloader.broadcast.ERROR").size());
        // page.mp3 was delivered first, and the recorded list keeps arrival order, so its error
        // comes first.
        assertEquals("Unacceptable content-type.", all(P + ".FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertNull(received(P + ".FileDownloader.broadcast.DOWNLOADED"));
        // The 404 leaves no empty file at the target path.
        assertFalse(new File(folder, "missing.mp3").exists());
    }

    private ServiceController<AudioCacheService> cacheService() {
        // Created but not started; each test delivers its own intents through startCommand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private ServiceController<FileDownloader> startDownloader(Intent intent) {
        // Runs the given intent as start id 1; later intents reach the same instance through
        // withIntent, with ids the caller picks.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    private Intent downloadRequest(String fromUri, File toFile) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + ".extra.FROM_URI", fromUri);
        intent.putExtra(P + ".extra.TO_PATH", toFile.getPath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(P + ".extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private Intent nextStarted(Class<? extends Service> type) {
        // A null intent here fails the test at getComponent, so a missing start shows up as a
        // failure.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs one of the cache's IntentServices on its next started intent.
     */
    private void runNext(Class<? extends Service> type) throws InterruptedException {
        // Each loader or saver run gets a fresh service, started as id 1, waited on, then
        // destroyed.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1);
        awaitStop(controller, 1);
        controller.destroy();
    }

    /**
     * Waits until the IntentService's worker has handled the start with this id, then delivers
     * its broadcasts.
     */
    private void awaitStop(ServiceController<? extends Service> service, int startId) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // An IntentService calls stopSelf with each start id once its worker has finished that
        // intent. Polling every 10 ms for up to 10 seconds waits out the worker thread.
        while (shadowOf(service.get()).getStopSelfId() != startId && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(startId, shadowOf(service.get()).getStopSelfId());
        // Local broadcasts are posted to the main looper; idling it delivers them to recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String action) {
        List<Intent> found = all(action);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Intent> all(String action) {
        // Without this idle, broadcasts sent since the last idle would not be in the list yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static HttpHandler answer(final String contentType, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The exact length lets the client read to the end; close completes the exchange.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // i*31 cut to a byte: i=9 gives 279, stored as 23. The varied content makes a
            // truncated copy differ from the original.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }
}
