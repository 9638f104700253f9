/*
 * Drives AudioCacheService through a ServiceHost, starting it with explicit action intents and
 * checking the local broadcasts it sends, its item state through the service or the AudioCache
 * interface, and the files it writes. A local HTTP server started before each test serves the
 * downloads, and its port is baked into base and song, so the URIs differ between runs. The
 * received list is registered when the host is made, before any start, so it sees every broadcast;
 * tests clear it to look only at what follows.
 */
package com.valviren.sarwendahibundaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.valviren.sarwendahibundaoffline.";
    private static final String EXTRA = P + "extra.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    /**
     * Static and shared, so setUp refills it with 7s before each test; the downloaded file must
     * equal it byte for byte.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * JUnit makes a fresh instance per test, so each test gets its own host and with it fresh
     * shared caches and broadcast manager.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
            BROADCAST + "SAVED", BROADCAST + "LOADED");
    private HttpServer server;
    private String song;
    private String base;

    /**
     * A server on this machine: .mp3 is audio, .html a page, anything else not found.
     */
    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Only .mp3 and .html paths answer 200; a .html path gets text/html, which
            // badRepliesAnswerErrorAndKeepNoFile expects to end in ERROR.
            if (path.endsWith(".mp3") || path.endsWith(".html")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // -1 tells HttpServer there is no body, so for example gone.mp4 gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "album/song.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent action(final String name) {
        // Explicit component, so ServiceHost can deliver it by class name.
        return new Intent(P + "AudioCache.action." + name, null, host.context, AudioCacheService.class);
    }

    private AudioCacheService start() {
        host.start(action("START"));
        return host.service(AudioCacheService.class);
    }

    private void download(final String uri) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    private List<String> actions() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the BROADCAST prefix, so lists compare as short names like DOWNLOADED.
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    /**
     * Scans the whole list, so the latest match wins; null when none arrived.
     */
    private Intent last(final String name) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    private void writeCacheFile(final String filename, final String uri) throws IOException {
        // One tab-separated line in the form these tests see saved: URI, path, two numbers, status
        // and flag.
        Files.write(host.context.getFileStreamPath(filename).toPath(),
                (uri + "\t/music/a.mp3\t10\t10\tDOWNLOADED\ttrue\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startedServiceIsBoundAsAudioCache() {
        final AudioCacheService service = start();
        // The binder from onBind hands out the service itself, which also implements AudioCache.
        final AudioCache cache = (AudioCache) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        assertSame(service, cache);
    }

    @Test
    public void downloadFetchesTheFileAutoplaysThenAnswersAlreadyInCache() throws IOException {
        // An immutable PendingIntent for a "play" broadcast; the autoplay check below finds it as
        // the first broadcast the context sent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        final AudioCacheService service = host.service(AudioCacheService.class);

        // Two status changes come before DOWNLOADING and one before DOWNLOADED, all delivered
        // within the single start call.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions());
        assertEquals(service.getItemPath(song), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(song)).toPath()));
        assertTrue(service.isItemCached(song));
        assertEquals("play", shadowOf(host.context).getBroadcastIntents().get(0).getAction());

        received.clear();
        // A second request for a cached URI skips the network: a status change, ALREADY_IN_CACHE,
        // READY status and foreground ended.
        download(song);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(song).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void badRepliesAnswerErrorAndKeepNoFile() {
        final AudioCacheService service = start();
        // gone.mp4 gets 404 from the server and page.html gets text/html; each ERROR message must
        // start with the URI and name that reason.
        for (String uri : new String[] {base + "gone.mp4", base + "page.html"}) {
            received.clear();
            download(uri);
            final String message = last("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.startsWith(uri) && message.contains(uri.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(song);
        final AudioCacheService service = host.service(AudioCacheService.class);
        final String path = service.getItemPath(song);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", song));

        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(song));
        // Deleting again reports false, as nothing is left.
        assertFalse(service.deleteItem(song));
    }

    @Test
    public void itemsAreReadAndSetThroughTheBinder() {
        final AudioCache cache = start();
        // These calls go through the AudioCache interface; runUntilQuiet then delivers the
        // broadcasts they posted.
        cache.setItemSize(song, 100);
        cache.setItemProgress(song, 40, CacheItem.CacheItemStatus.DOWNLOADING);
        cache.setItemFlag(song, true);
        host.runUntilQuiet();

        final CacheItem item = cache.getItem(song);
        assertEquals(100, item.size);
        assertEquals(40, item.progress);
        assertTrue(cache.isItemCached(song));
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // getItemKey turns the item path back into the URI, and that path lies directly in the
        // cache directory.
        assertEquals(song, cache.getItemKey(cache.getItemPath(song)));
        assertEquals(cache.getCacheDirectory(), new File(cache.getItemPath(song)).getParent());
        assertFalse(cache.hasItem(base + "other.mp3"));
        assertEquals("", cache.getItemKey("/nowhere.mp3"));
    }

    @Test
    public void saveCacheWritesTheMapUnlessUnchangedAndOnDestroy() throws IOException, InterruptedException {
        final AudioCacheService service = start();
        // QUEUED marks the map changed, so the first save writes a line starting with the song
        // URI.
        service.setItemStatus(song, CacheItem.CacheItemStatus.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        final File file = host.context.getFileStreamPath("saved.cache");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith(song + "\t"));

        received.clear();
        // Nothing changed since that save, so ONLY_IF_CHANGED sends no SAVED.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(actions().contains("SAVED"));

        // A change made while a save runs is still unsaved once that save ends.
        service.saveCache("saved.cache");
        // Gives the direct save time to begin before the change, so the change falls during the
        // save.
        Thread.sleep(5);
        service.setItemStatus(song, CacheItem.CacheItemStatus.DOWNLOADING);
        host.runUntilQuiet();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The change's STATUS_CHANGE, the direct save's SAVED, then a second SAVED because the
        // change made during the first save still counts.
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "SAVED"), actions());

        service.switchCache("destroyed.cache", false);
        service.setItemStatus(song, CacheItem.CacheItemStatus.QUEUED);
        // Called by hand after a change to a switched cache; the file must exist afterwards, so
        // destroying saves it.
        service.onDestroy();
        host.runUntilQuiet();
        assertTrue(host.context.getFileStreamPath("destroyed.cache").exists());
    }

    @Test
    public void switchCacheLoadsTheFileKeepingEntriesAddedMeanwhile() throws IOException {
        final String old = base + "old.mp3";
        writeCacheFile("switched.cache", old);
        final AudioCacheService service = start();
        // Switching first makes switched.cache current; the QUEUED entry is set before LOAD_CACHE
        // reads the file.
        service.switchCache("switched.cache", false);
        service.setItemStatus(song, CacheItem.CacheItemStatus.QUEUED);
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "switched.cache"));

        assertEquals("switched.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(old));
        // Both the loaded entry and the earlier in-memory entry survive the load.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem(song).status);

        Files.write(host.context.getFileStreamPath("broken.cache").toPath(), "no tabs here\n".getBytes(StandardCharsets.UTF_8));
        // A missing file and one whose line has no tabs each produce exactly one ERROR and nothing
        // else.
        for (String bad : new String[] {"missing.cache", "broken.cache"}) {
            received.clear();
            service.switchCache(bad, false);
            host.runUntilQuiet();
            assertEquals(Arrays.asList("ERROR"), actions());
        }
    }

    @Test
    public void mergeLoadFoldsAnotherCacheFileIntoTheCurrentOne() throws IOException {
        final String other = base + "other.mp3";
        writeCacheFile("other.cache", other);
        final AudioCacheService service = start();
        service.switchCache("current.cache", false);
        service.setItemStatus(song, CacheItem.CacheItemStatus.QUEUED);
        // Sent straight to the AudioCacheLoader service with MERGE_AND_DELETE, not through an
        // AudioCacheService action.
        final Intent merge = new Intent(host.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.start(merge);

        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(other));
        assertTrue(service.hasItem(song));
        // Merging adds into the map current.cache already uses, rather than switching to another.
        assertSame(service.currentMap, AudioCacheService.getCache("current.cache"));
        assertFalse(host.context.getFileStreamPath("other.cache").exists());

        // Once merged, the file counts as not found even when it is there again.
        writeCacheFile("other.cache", other);
        received.clear();
        host.start(merge);
        // No LOADED the second time, though the file was written again.
        assertFalse(actions().contains("LOADED"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws IOException {
        final AudioCacheService service = start();
        service.switchCache("first.cache", false);
        host.runUntilQuiet();
        service.downloadItem(song);
        // The switch comes before runUntilQuiet, so the download finishes after second.cache is
        // current.
        service.switchCache("second.cache", false);
        host.runUntilQuiet();

        assertEquals(service.getItemPath(song), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasItem(song));
        final String saved = new String(Files.readAllBytes(host.context.getFileStreamPath("first.cache").toPath()), StandardCharsets.UTF_8);
        // The finished item is written to first.cache, ending in DOWNLOADED and true, and is
        // absent from the current map.
        assertTrue(saved, saved.startsWith(song + "\t") && saved.endsWith("\tDOWNLOADED\ttrue\n"));
    }

    @Test
    public void itemsPastTheCapacityAreDroppedWithTheirFiles() {
        final String lost = base + "lost.mp3";
        final AudioCacheService service = start();
        service.setItemFlag(lost, true);
        download(song);
        final String path = service.getItemPath(song);
        // getDefaultCapacity new one-byte items keyed base plus 0, 1, and so on push out the two
        // older items.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemSize(base + i, 1);
        }
        host.runUntilQuiet();

        assertFalse(service.hasItem(lost));
        assertFalse(service.hasItem(song));
        assertFalse(new File(path).exists());
        assertEquals(song, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        // lost was flagged but never downloaded, so removing it has no file to delete and reports
        // unable_to_delete_file with its path.
        assertEquals(host.context.getString(R.string.unable_to_delete_file, service.getItemPath(lost)),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
