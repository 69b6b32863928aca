/*
 * Callback that receives a cache entry's key and its new CacheItem status.
 */
package com.bellatix.kink2de.devapp;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
