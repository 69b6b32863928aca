package com.bellatix.kink2de.devapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which records started services but runs none: it delivers
 * each started intent to the running instance of its service (built at its first start), runs
 * the loopers, destroys the services that stopped themselves, and repeats until nothing is left.
 * It records every broadcast that the app sends to its clients.
 */
final class Host {
    static final String CACHE = "com.example.audio.devapp.AudioCache.broadcast.";
    static final String PLAYLIST = PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String[] BROADCASTS = {
            CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "LOADED", CACHE + "SAVED", CACHE + "CANCELLED", CACHE + "DELETED", CACHE + "ERROR",
            PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_NOT_LOADED", PLAYLIST + "PLAYLIST_EXPANDED",
            PLAYLIST + "PLAYLIST_SAVED", PLAYLIST + "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    Host() {
        // Each Host is a new app process: the statics of the app and the support library start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks run where they are executed; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the intent as Context.startService does, then runs until nothing is left. */
    Host start(Intent intent) {
        app.startService(intent);
        return run();
    }

    Host run() {
        boolean delivered = true;
        while (delivered) {
            delivered = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                delivered = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Iterator<ServiceController<? extends Service>> services = running.values().iterator();
            while (services.hasNext()) {
                ServiceController<? extends Service> controller = services.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    services.remove();
                    controller.destroy();
                    delivered = true;
                }
            }
        }
        return this;
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the service with the intent and binds it, as a client in the app does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Intent intent) {
        start(intent);
        return ((LocalBinder<T>) running.get(intent.getComponent().getClassName()).get().onBind(intent)).getService();
    }

    Intent cacheAction(String action) {
        return new Intent("com.example.audio.devapp.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Destroys the service as Context.stopService does, then runs until nothing is left. */
    Host stop(Class<? extends Service> service) {
        running.remove(service.getName()).destroy();
        return run();
    }

    /** Writes a file into the app's files dir, as `adb push` does. */
    void write(String filename, String text) throws IOException {
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The last broadcast of that action, null when there was none. */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }
}
