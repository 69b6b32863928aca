/*
 * Runs on an IntentService worker thread as a foreground service and writes a registered
 * AudioCacheMap back to its private file. It reports SAVED or ERROR by local broadcast.
 * startForeground and writeMap are static so AudioCacheUpdater can reuse them. AudioCacheUpdater
 * uses notification id 2, while this service uses id 1.
 */
package com.bellatix.kink2de.devapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to that file in the app's
 * files dir, then broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows a notification on AudioCacheService's
     * channel while it works.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE creates the file or replaces its whole content, so the file ends up holding
        // exactly the map's current lines.
        Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            // write is synchronized on the map, so setters called from other threads wait until
            // every line has been written.
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted in onCreate, before any intent is handled. A service launched
        // with startForegroundService must call startForeground promptly.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default and is replaced only after writeMap returns without throwing.
        String action = "com.example.audio.devapp.AudioCacheSaver.broadcast.ERROR";
        // When findMap gives null, nothing is written, so the file on disk keeps its earlier
        // content.
        if (map != null) {
            try {
                writeMap(this, filename, map);
                action = "com.example.audio.devapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
