package com.bellatix.kink2de.devapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the service's current one, and writes that file. Broadcasts SAVED, or ERROR,
 * with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.audio.devapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.audio.devapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audio.devapp.extra.KEY");
        final String path = intent.getStringExtra("com.example.audio.devapp.extra.PATH");
        String action = "com.example.audio.devapp.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = AudioCacheLoader.readMap(this, filename);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.audio.devapp.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
