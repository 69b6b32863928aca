/*
 * Checks the cache service's download action from start to finish. Each test starts a local HTTP
 * server and a fresh Host, then binds the service by starting it with START. It drives the service
 * with DOWNLOAD intents or direct calls, then inspects the broadcasts the Host recorded, the files
 * on disk and the service's cache items. Direct calls on the service are followed by host.run(),
 * so queued starts, looper work and self-stops finish before anything is asserted.
 */
package com.bellatix.kink2de.devapp;

import static com.bellatix.kink2de.devapp.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Downloads from an HTTP server on 127.0.0.1: /song.mp3 is audio, /page.html is text/html and
 * anything else is 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The content is only compared byte for byte with the cached file, so its value doesn't
     * matter; its 40000 bytes become the Content-Length the handler sends.
     */
    private static final byte[] SONG = new byte[40000];
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back from the bound address,
        // so the test never depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but /song.mp3 gets the HTML body and text/html, including /missing.mp3,
            // so that case differs from /page.html only by its 404 status.
            byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        host = new Host();
        // bind delivers START and returns the instance that later started intents also reach
        // through the Host, so direct calls on service and DOWNLOAD intents act on one cache.
        service = host.bind(host.cacheAction("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        return host.cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(path));
    }

    @Test
    public void downloadCachesTheFileAndAutoplays() throws IOException {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
        host.start(download("/song.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The path comes from DOWNLOADED and must equal the one already announced in DOWNLOADING,
        // and the file must then hold exactly SONG.
        String path = host.last(Host.CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, host.last(Host.CACHE + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri("/song.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri("/song.mp3")).status);
        ShadowService shadow = shadowOf(service);
        // The download notification was shown in the foreground and had been removed by the end of
        // the run.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The autoplay PendingIntent must be the last broadcast the app sent, which means it was
        // fired once the file was cached.
        assertEquals("autoplay", sent.get(sent.size() - 1).getAction());

        // Requesting the same URI again starts no new download: the cached path is reported under
        // ALREADY_IN_CACHE, and the foreground state still ends stopped.
        host.start(download("/song.mp3"));
        assertEquals(path, host.last(Host.CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorGivesErrorAndNoFile() {
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            host.start(download(path));
            Intent error = host.last(Host.CACHE + "ERROR");
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The message is also the assertion text, so a failure shows it; /page.html must name
            // its content type and /missing.mp3 its status.
            assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
            assertEquals(uri(path), error.getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri(path)).status);
            // A failed item still has a file path, and nothing may exist at it.
            assertFalse(new File(service.getFilePath(uri(path))).exists());
        }
    }

    @Test
    public void downloadForACacheSwitchedAwayUpdatesThatCacheFile() throws IOException {
        service.switchCache("a.cache", false);
        host.run();
        assertTrue(service.download(uri("/song.mp3"), false, false, null));
        service.switchCache("b.cache", false);
        host.run();
        // DOWNLOADED is read after the switch to b.cache. The entry must land in a.cache's saved
        // map, read straight from disk, and not in the now current b.cache.
        assertEquals(uri("/song.mp3"), host.last(Host.CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap a = AudioCacheLoader.readMap(host.app, "a.cache");
        assertTrue(a.isCached(uri("/song.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getItem(uri("/song.mp3")).status);
        assertFalse(service.isCached(uri("/song.mp3")));
    }
}
