/*
 * Runs on the IntentService worker thread to turn a stored cache file into an AudioCacheMap, hand
 * it to AudioCacheService.registerMap, and report the outcome by local broadcast. readMap is
 * static so other services can read a cache file without going through this service.
 * AudioCacheUpdater is one such caller.
 */
package com.bellatix.kink2de.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map, registers it under that
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries FILENAME
 * and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map is built with the service's size limit and no MapListener. A file holding more
     * uncached lines than that limit has its oldest entries dropped while reading, with no one
     * told. A malformed line throws IOException.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.read(in);
            return map;
        } finally {
            // Closing in finally releases the file even when read throws partway through.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
        String action;
        try {
            // registerMap runs only after the whole file has been read, so a failed read registers
            // nothing.
            AudioCacheService.registerMap(filename, readMap(this, filename));
            action = "com.example.audio.devapp.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.audio.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.audio.devapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
        // The flag is passed back unchanged, defaulting to false, so the receiver decides whether
        // to merge.
        broadcastIntent.putExtra("com.example.audio.devapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audio.devapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
