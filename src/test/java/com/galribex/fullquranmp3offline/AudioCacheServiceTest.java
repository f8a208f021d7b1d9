/*
 * Drives AudioCacheService through Robolectric against a real local HTTP server: each test starts
 * the service with START, takes its AudioCache through the binder, sends action intents or calls
 * the interface, and waits on Host for local broadcasts whose action ends in an outcome. serve
 * adds one fixed response per path. Tests reach into service.cacheMap to set file names, which
 * AudioCache has no setter for, and clear host.broadcasts between steps so a later await cannot
 * match an earlier reply.
 */
package com.galribex.fullquranmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = Host.PACKAGE + "AudioCache.action.";
    private static final String BROADCAST = "AudioCache.broadcast.";
    private static final String EXTRA = Host.PACKAGE + "extra.";
    /**
     * Used only as a map key and never fetched, so its host is never resolved.
     */
    private static final String KEY = "http://example.invalid/audio/001.mp3";

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private AudioCache cache;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back from getAddress; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = host.start(action("START"));
        // Calling onBind directly gives the binder without a ServiceConnection; getService yields
        // the service itself, used through AudioCache.
        cache = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    private Intent action(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length equal to the body makes the downloader's content length exact, so
            // TOTAL_BYTES matches size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static byte[] audio(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is the low 8 bits of i times seed, so seed 3 gives 0, 3, 6, ... and seed 7
            // gives 0, 7, 14, ...; bodies of different seeds differ from byte 1 on.
            bytes[i] = (byte) (i * seed);
        }
        return bytes;
    }

    private Intent await(String broadcast) {
        // Fails with the awaited name as the message when runUntil gives up; find then returns a
        // matching broadcast.
        assertTrue(broadcast, host.runUntil(() -> host.received(BROADCAST + broadcast)));
        return host.find(BROADCAST + broadcast);
    }

    private void saveAs(String filename) {
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so this SAVED reply cannot satisfy the caller's next await.
        host.broadcasts.clear();
    }

    @Test
    public void boundClientActsOnTheCurrentMap() {
        List<CacheItem.Status> heard = new ArrayList<>();
        cache.setStatusListener((key, status) -> heard.add(status));

        // QUEUED differs from the initial READY, so this creates the entry and fires one status
        // change; setDownloaded and setProgress fire none, as the single-element list below
        // checks.
        cache.setStatus(KEY, CacheItem.Status.QUEUED);
        cache.setDownloaded(KEY, true);
        cache.setProgress(KEY, 40);

        CacheItem item = cache.getItem(KEY);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(item.downloaded);
        assertEquals(40, item.progress);
        assertTrue(cache.contains(KEY));
        assertTrue(cache.isDownloaded(KEY));
        assertFalse(cache.contains(KEY + "?other"));
        assertEquals("", cache.getPath(KEY));
        // The service also turns the change into a STATUS_CHANGE broadcast with the status name in
        // STATUS and the key in FILE.
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of(CacheItem.Status.QUEUED), heard);
    }

    @Test
    public void deleteRemovesADownloadedFile() throws IOException {
        service.cacheMap.setFileName(KEY, "001.mp3");
        cache.setDownloaded(KEY, true);
        File file = new File(cache.getPath(KEY));
        // mkdirs is false when the folder already exists, so this expects a fresh external-storage
        // folder in each test.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // A key that is not downloaded cannot be deleted, and delete answers false.
        assertFalse(cache.delete(KEY + "?not-downloaded"));

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", KEY));

        Intent deleted = await("DELETED");
        assertEquals(KEY, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(KEY));
        assertEquals(CacheItem.Status.READY, cache.getItem(KEY).status);

        // A deletion that ends after the service is destroyed is still recorded in its map.
        service.cacheMap.setFileName(KEY, "002.mp3");
        cache.setDownloaded(KEY, true);
        assertTrue(new File(cache.getPath(KEY)).createNewFile());
        // Kept before stop so the map can still be checked once the service is gone.
        AudioCacheMap map = service.cacheMap;
        assertTrue(cache.delete(KEY));
        host.stop();
        assertTrue(host.runUntil(() -> !map.isDownloaded(KEY)));
    }

    @Test
    public void downloadFetchesEachFileToItsOwnPath() throws IOException {
        // Two URLs ending in the same name.
        serve("/one/001.mp3", "audio/mpeg", audio(100_000, 3));
        serve("/two/001.mp3", "audio/mpeg", audio(5_000, 7));
        // The progress notification, as the service has just posted it for a PROGRESS broadcast.
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Host.PACKAGE + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
            }
        };
        // Registered before either download starts so the first PROGRESS broadcast is caught.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);

        // One download goes through an action intent and the other through the bound interface, so
        // both routes reach the same service.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "/one/001.mp3"));
        assertTrue(cache.download(base + "/two/001.mp3"));

        // Both downloads must finish; their order is not assumed, so each reply is checked by its
        // own URI below.
        assertTrue(host.runUntil(() -> host.all(BROADCAST + "DOWNLOADED").size() == 2));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        List<Intent> downloading = host.all(BROADCAST + "DOWNLOADING");
        List<Intent> downloaded = host.all(BROADCAST + "DOWNLOADED");
        for (Intent done : downloaded) {
            String uri = done.getStringExtra(EXTRA + "FROM_URI");
            String path = done.getStringExtra(EXTRA + "TO_PATH");
            // Expected bytes are chosen by URI, not by position in the list.
            byte[] served = uri.contains("/one/") ? audio(100_000, 3) : audio(5_000, 7);
            assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
            assertEquals(path, cache.getPath(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
            assertTrue(cache.isDownloaded(uri));
        }
        // Two URIs ending in 001.mp3 must get different paths, so neither download overwrites the
        // other.
        assertNotEquals(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"), downloaded.get(1).getStringExtra(EXTRA + "TO_PATH"));
        for (int i = 0; i < 2; i++) {
            // The i-th DOWNLOADING and i-th DOWNLOADED name the same URI and come in that order,
            // as one download runs at a time.
            assertEquals(downloading.get(i).getStringExtra(EXTRA + "FROM_URI"), downloaded.get(i).getStringExtra(EXTRA + "FROM_URI"));
            assertTrue(host.broadcasts.indexOf(downloading.get(i)) < host.broadcasts.indexOf(downloaded.get(i)));
        }
        // The first progress notification shows the file name, 001.mp3, as its text.
        assertEquals("001.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileFetchesOnlyWithOverwrite() throws IOException {
        String uri = base + "/001.mp3";
        serve("/001.mp3", "audio/mpeg", audio(1_000, 3));
        cache.download(uri);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        host.broadcasts.clear();

        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // A second DOWNLOAD of a downloaded URI without OVERWRITE replies ALREADY_IN_CACHE with
        // the existing path and starts no service, so nothing is fetched.
        Intent cached = await("ALREADY_IN_CACHE");
        assertEquals(path, cached.getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The served body changes to 2,000 bytes of seed 5 so the overwrite can be told from the
        // first 1,000 bytes of seed 3.
        server.removeContext("/001.mp3");
        serve("/001.mp3", "audio/mpeg", audio(2_000, 5));
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        // With OVERWRITE the existing path is reused rather than a numbered one.
        assertEquals(path, await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio(2_000, 5), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadOfAPageOrAMissingFileFails() {
        // The page is expected to be refused by its content type though its path ends in .mp3; the
        // other URI has no context on the server, which answers 404.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        String[] uris = {base + "/page.mp3", base + "/missing.mp3"};

        for (String uri : uris) {
            cache.download(uri);
        }

        assertTrue(host.runUntil(() -> host.all(BROADCAST + "ERROR").size() == 2));
        for (String uri : uris) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getPath(uri)).exists());
            // Neither the final file nor its .part file may remain after a failure.
            assertFalse(new File(cache.getPath(uri) + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI is refused at once with false, and the service stays out of the foreground.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() {
        serve("/001.mp3", "audio/mpeg", audio(1_000, 3));
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "/001.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        await("DOWNLOADED");
        // The autoplay PendingIntent's broadcast is the first one the app context recorded, so it
        // had been sent by the time DOWNLOADED arrived.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void saveCacheWritesTheMapWhenAskedOrChanged() throws IOException {
        // A file that does not exist yet loads with ERROR, yet current.cache still becomes the
        // current file, as the SAVED reply below shows.
        service.switchToFile("current.cache", false);
        await("ERROR");
        cache.setStatus(KEY, CacheItem.Status.QUEUED);

        // ONLY_IF_CHANGED without FILENAME saves the current file, since setStatus changed the
        // map.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("current.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(host.app, "current.cache").contains(KEY));

        // Nothing changed since that save, so this request starts no saver service.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.broadcasts.clear();
        // An explicit FILENAME saves the current map under another name.
        saveAs("other.cache");
        assertTrue(AudioCacheLoader.read(host.app, "other.cache").contains(KEY));
    }

    @Test
    public void switchingToASavedFileLoadsIt() {
        cache.setStatus(KEY, CacheItem.Status.QUEUED);
        saveAs("saved.cache");
        // As in a new process, which has not registered the file's map.
        AudioCacheService.registerCache("saved.cache", null);

        service.switchToFile("saved.cache", false);
        // Set while the load is still running; after LOADED both the saved key and this new one
        // are present, so the loaded entries are combined with the live map rather than replacing
        // it.
        cache.setStatus(KEY + "?new", CacheItem.Status.DOWNLOADING);

        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(KEY).status);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(KEY + "?new").status);

        host.broadcasts.clear();
        // LOAD_CACHE without FILENAME reloads the current file.
        host.start(action("LOAD_CACHE"));
        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.contains(KEY));

        host.broadcasts.clear();
        service.switchToFile("never.cache", false);
        await("ERROR");
        assertFalse(host.received(BROADCAST + "LOADED"));

        // A load of a file that is not the current one ends with its reply, so it can be asked for again.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertTrue(host.runUntil(() -> host.received("AudioCacheLoader.broadcast.LOADED")));
        // A second LOAD_CACHE of the same non-current file starts AudioCacheLoader again, as the
        // next started service shows.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadingKeepsTheSavedFileOfAKeyDownloadedTwice() throws IOException {
        // The saved file holds KEY downloaded as 001.mp3; after the switch the live map marks it
        // downloaded as 001-1.mp3, so the load finds the key downloaded under two names.
        service.cacheMap.setFileName(KEY, "001.mp3");
        cache.setDownloaded(KEY, true);
        saveAs("twice.cache");
        AudioCacheService.registerCache("twice.cache", null);
        service.switchToFile("twice.cache", false);
        service.cacheMap.setFileName(KEY, "001-1.mp3");
        cache.setDownloaded(KEY, true);
        File second = new File(cache.getPath(KEY));
        assertTrue(second.getParentFile().mkdirs() && second.createNewFile());

        // The saved entry wins: DELETED names the live map's file, 001-1.mp3, which is gone, and
        // getPath now ends in 001.mp3.
        assertEquals(second.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(second.exists());
        assertTrue(cache.getPath(KEY).endsWith("/001.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws IOException {
        serve("/001.mp3", "audio/mpeg", audio(1_000, 3));
        // The download is queued while first.cache is current and the current file changes before
        // it ends, so the finished download must be written into first.cache on disk.
        service.switchToFile("first.cache", false);
        await("ERROR");
        cache.download(base + "/001.mp3");
        service.switchToFile("second.cache", false);

        Intent downloaded = await("DOWNLOADED");

        assertEquals(base + "/001.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // Read back from disk: the entry is downloaded and its path matches the reply's TO_PATH.
        AudioCacheMap first = AudioCacheLoader.read(host.app, "first.cache");
        assertTrue(first.isDownloaded(base + "/001.mp3"));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getPath(base + "/001.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
