package com.bellatix.kink2de.devapp;

/**
 * One entry of the audio cache: the audio file's name, whether it is kept (pinned), the download
 * status and progress.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
