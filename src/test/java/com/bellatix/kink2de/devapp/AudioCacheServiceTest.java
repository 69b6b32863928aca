/*
 * Robolectric tests that drive AudioCacheService and its AudioCacheMap through a Host helper. Host
 * binds or starts the service with intents whose extras use the EXTRA prefix, and it keeps the
 * broadcasts it sees so a test can ask for the last one of an action. setUp binds a fresh service
 * with a START action before each test. Each test then changes entries through bound calls or
 * intents and checks the entries, the files on disk and the broadcast extras. Saving, loading,
 * merging and switching go through cache files in the app's file directory.
 */
package com.bellatix.kink2de.devapp;

import static com.bellatix.kink2de.devapp.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every extra name the tests put in or read from intents, followed by a name such
     * as FILE, STATUS or FILENAME.
     */
    static final String EXTRA = "com.example.audio.devapp.extra.";
    private static final String URI = "http://127.0.0.1/a.mp3";
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.bind(host.cacheAction("START"));
    }

    /**
     * Gives the key a new file name in the map, then creates an empty file at the service's path
     * for it, making parent directories first. The assertTrue fails the test if the file already
     * existed.
     */
    private File createFile(String key) throws IOException {
        service.cache.setFileName(key, service.cache.createFileName(key));
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Builds a cache intent for the action that names the cache file in its FILENAME extra, as the
     * save and load tests need.
     */
    private Intent cacheFile(String action, String filename) {
        return host.cacheAction(action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void boundCallsChangeEntriesAndBroadcastStatus() {
        service.setPinned(URI, true);
        service.setProgressStatus(URI, 40, DOWNLOADING);
        service.setStatus(URI, ERROR);
        // Setting the same status twice must not broadcast twice: the list checked below holds
        // only DOWNLOADING and ERROR, so setPinned and the repeated ERROR add nothing.
        service.setStatus(URI, ERROR);
        host.run();
        assertTrue(service.isCached(URI));
        assertEquals(40, service.getItem(URI).progress);
        assertEquals(ERROR, service.getItem(URI).status);
        // No file name is set yet, so the entry is not downloaded and its path is empty.
        assertFalse(service.isDownloaded(URI));
        assertEquals("", service.getFilePath(URI));
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            assertEquals(URI, intent.getStringExtra(EXTRA + "FILE"));
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), statuses);

        // Once a file name exists, the path is that name under the cache directory and the entry
        // counts as downloaded.
        service.cache.setFileName(URI, "f1");
        assertEquals("f1", service.getFileName(URI));
        assertEquals(new File(service.getCacheDirectory(), "f1").getPath(), service.getFilePath(URI));
        assertTrue(service.isDownloaded(URI));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        File file = createFile(URI);
        service.setPinned(URI, true);
        host.start(host.cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(file.getPath(), host.last(Host.CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // a file already gone just resets the entry
        host.broadcasts.clear();
        // The second delete finds no file, so it only drops the cached flag and sends no DELETED
        // broadcast.
        service.setPinned(URI, true);
        host.start(host.cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", URI));
        assertFalse(service.isCached(URI));
        assertNull(host.last(Host.CACHE + "DELETED"));
    }

    @Test
    public void pastTheLimitUncachedEntriesAndTheirFilesGo() throws IOException {
        // old is unpinned and pinned is pinned, so adding getMaxCacheSize more keys takes the map
        // past its limit by two entries.
        File old = createFile("old");
        File pinned = createFile("pinned");
        service.setPinned("pinned", true);
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setProgress("k" + i, 1);
        }
        host.run();
        assertFalse(old.exists());
        assertEquals("old", host.last(Host.CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(pinned.exists());
        // k0 reads back with progress 0 while k1 keeps 1, so k0 went along with old, and the
        // pinned file stays.
        assertEquals(0, service.getItem("k0").progress);
        assertEquals(1, service.getItem("k1").progress);
    }

    @Test
    public void mergeTakesTheOtherEntriesAndNamesAreNew() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("a", ERROR);
        map.setFileName("b", "mine");
        other.setFileName("b", "theirs");
        other.setCached("b", true);
        // other's entry for b wins over map's, and a, which only map has, is kept.
        map.mergeFrom(other);
        assertEquals(ERROR, map.getItem("a").status);
        assertEquals("theirs", map.getFileName("b"));
        assertTrue(map.isCached("b"));
        // Two calls for the same key must return different names.
        assertNotEquals(map.createFileName("a"), map.createFileName("a"));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() {
        service.setStatus(URI, ERROR);
        host.start(cacheFile("SAVE_CACHE", "s.cache"));
        assertEquals("s.cache", host.last(Host.CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        File file = host.app.getFileStreamPath("s.cache");
        // The saved file is deleted so that the next save shows whether it wrote anything.
        assertTrue(file.delete());

        // With ONLY_IF_CHANGED and no change since the last save, nothing is written.
        host.start(cacheFile("SAVE_CACHE", "s.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
        // The main looper clock moves forward a millisecond before the change, and then the save
        // with ONLY_IF_CHANGED does write the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        service.setStatus(URI, READY);
        host.start(cacheFile("SAVE_CACHE", "s.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(file.exists());
    }

    @Test
    public void switchCacheLoadsTheSavedEntries() {
        service.setStatus(URI, ERROR);
        host.start(cacheFile("SAVE_CACHE", "w.cache"));
        host.stop(AudioCacheService.class);
        // After the service stops, registerMap is called with a null map for w.cache, so the newly
        // bound service has to take its entries from the saved file.
        AudioCacheService.registerMap("w.cache", null);

        service = host.bind(host.cacheAction("START"));
        service.switchCache("w.cache", false);
        host.run();
        assertEquals("w.cache", host.last(Host.CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(ERROR, service.getItem(URI).status);
    }

    @Test
    public void loadCacheOfMissingOrUnreadableFileIsAnError() throws IOException {
        host.start(cacheFile("LOAD_CACHE", "missing.cache"));
        assertNotNull(host.last(Host.CACHE + "ERROR"));
        host.broadcasts.clear();
        // A file whose content is not a cache line must fail to load just as a missing file does.
        host.write("bad.cache", "not a cache\n");
        host.start(cacheFile("LOAD_CACHE", "bad.cache"));
        assertNotNull(host.last(Host.CACHE + "ERROR"));
    }

    @Test
    public void mergeAndDeleteTakesAnotherFileIn() throws IOException {
        service.switchCache("cur.cache", false);
        service.setStatus("mine", ERROR);
        // One tab-separated entry line for the key theirs.
        host.write("other.cache", "theirs\tf9\ttrue\tDOWNLOADED\t100\n");
        // Starts AudioCacheLoader directly with MERGE_AND_DELETE. The entries join the current
        // map, which stays registered under cur.cache, the other file is removed, and a notfound_
        // preference is set for its name.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("theirs"));
        assertEquals(ERROR, service.getItem("mine").status);
        assertSame(service.cache, AudioCacheService.findMap("cur.cache"));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
        assertEquals("other.cache", host.last(Host.CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void destroySavesUnsavedChanges() throws IOException {
        service.switchCache("d.cache", false);
        host.run();
        service.setStatus(URI, ERROR);
        // Stopping the service must write the unsaved ERROR to d.cache, which readMap then reads
        // back.
        host.stop(AudioCacheService.class);
        assertEquals(ERROR, AudioCacheLoader.readMap(host.app, "d.cache").getItem(URI).status);
    }
}
