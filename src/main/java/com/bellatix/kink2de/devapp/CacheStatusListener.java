package com.bellatix.kink2de.devapp;

/**
 * Marks a component that follows the cache's status changes, as AudioCacheService does through
 * its StatusListener.
 */
public interface CacheStatusListener {
}
