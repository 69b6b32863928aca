package com.bellatix.kink2de.devapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by key (URI), oldest first. A setter creates the entry it needs; past
 * the size limit the oldest entries that are not cached (pinned) are dropped and their files
 * deleted. As text, one entry a line: key, file name, cached, status and progress, separated by
 * tabs.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    volatile StatusListener statusListener;
    volatile MapListener mapListener;
    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, MapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
    }

    /**
     * Takes in the other map's entries; they replace entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            put(entry.getKey(), entry.getValue().fileName, entry.getValue().cached,
                    entry.getValue().status, entry.getValue().progress);
        }
    }

    private synchronized void put(String key, String fileName, boolean cached,
                                  CacheItem.CacheStatus status, int progress) {
        CacheItem item = entry(key);
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            makeRoom();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest entries that are not cached until there is room for one more.
     */
    private void makeRoom() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() >= maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().cached) {
                iterator.remove();
                String path = filePath(entry.getValue());
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * True when a download was started for the key into this map: the entry has a file name.
     */
    public synchronized boolean isDownloaded(String key) {
        return getFileName(key).length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * The path of the key's file in getDirectory(), empty when it has no file name.
     */
    public synchronized String getFilePath(String key) {
        return filePath(getItem(key));
    }

    private String filePath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * A new file name for the key's download, unlike any other.
     */
    public String createFileName(String key) {
        return UUID.randomUUID().toString();
    }

    /**
     * The folder of the audio files: "audio_cache" in the temporary folder, which Android sets to
     * the app's cache dir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * A status other than the entry's is stored and told to statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void write(Writer out) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t"
                    + item.status.name() + "\t" + item.progress + "\n");
        }
    }

    void read(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("not a cache entry: " + line);
            }
            try {
                put(fields[0], fields[1], Boolean.parseBoolean(fields[2]),
                        CacheItem.CacheStatus.valueOf(fields[3]), Integer.parseInt(fields[4]));
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }
}
