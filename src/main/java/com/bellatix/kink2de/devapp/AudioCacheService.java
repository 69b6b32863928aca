/*
 * Runs as an Android service that owns the current audio cache map. It starts worker services to
 * download files and to save, load and update cache files, and turns their local broadcasts into
 * its own AudioCache broadcasts. Commands arrive as intents in onStartCommand or as calls on the
 * public methods. Each piece of work runs in a separate service, and its result comes back through
 * one of four receivers registered in onCreate. A static registry maps cache file names to maps so
 * that a loaded or merged map can be picked up by name. Changes newer than the last save are saved
 * when the download count drains to zero and in onDestroy, while a foreground notification is held
 * as long as counted downloads run.
 */
package com.bellatix.kink2de.devapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle callbacks and receivers registered with LocalBroadcastManager are called on the main
 * thread, which is where most of the per-instance bookkeeping below is read and written.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Static registry from cache file name to map, shared by every instance in the process and
     * created lazily by registerMap. It is null until the first registration, which findMap treats
     * as nothing registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is held in cache; empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE without a FILENAME extra fall back to it, and download() stamps it
     * into each download intent so later broadcasts can be matched to a cache.
     */
    String currentFile = "";
    /**
     * Name of the cache file a loader is running for, or empty for none. startLoad refuses a
     * second load of the same name while it is set; onCreate and onDestroy reset it to empty, and
     * loader results clear it.
     */
    private String loadingFile;
    /**
     * Same role as loadingFile for the saver: startSave sets it, and SAVED, CANCELLED or ERROR for
     * the same name clear it, so a repeat save of that name is ignored until then.
     */
    private String savingFile;
    /**
     * A load that waits for the running save to end; the saver receiver starts it, and startLoad
     * or a LOADED result clears it when they name the same file.
     */
    private String queuedFile = "";
    /**
     * URIs whose downloads are in flight. The set is created on first use and set back to null
     * whenever its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingFiles;

    /**
     * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast
     * whose localized message has the path filled in.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction, before onCreate. Field initializers run in order, so mapListener
     * above is already set; statusListener, declared near the end, is still null here and is
     * attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), mapListener);

    /**
     * Each receiver is created and registered in onCreate, and unregistered and set to null in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcast;
    /**
     * Optional extra observer of status changes; statusListener forwards to it only when it is not
     * null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every download notification, so values set by one build, such as
     * the content text, carry over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. Status changes and applied loads stamp
     * lastChangeTime, and only a SAVED result for the file being saved stamps lastSaveTime. Both
     * start at 0, so nothing counts as unsaved before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads counted as running. download() raises it through
     * showForegroundNotification; each end path lowers it, clamps it at 0, and at 0 saves changes
     * and drops the foreground notification.
     */
    private int activeDownloads;

    /**
     * Creates the notification channel, makes sure cache holds a usable map, and registers the
     * four receivers. Because onCreate runs before the first onStartCommand, the receivers are in
     * place before any work is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The id "audio_cache" is the one
        // getNotificationBuilder passes to NotificationCompat.Builder, so the download
        // notification uses these settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means no sound. The channel is hidden on the lock screen and shows no
            // badge, light or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map is replaced when it was cleared or is the AudioCacheMap.EMPTY instance.
        // statusListener is initialized by this point, so attaching it makes status changes stamp
        // lastChangeTime and be broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), mapListener);
        }
        cache.statusListener = statusListener;

        // Listens for the FileDownloader's start, progress and end broadcasts. CATEGORY_DEFAULT is
        // listed because every category on an incoming intent must appear in the filter for the
        // intent to match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audio.devapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audio.devapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audio.devapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audio.devapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audio.devapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Saver results. savingFile starts empty, so the first startSave for any name goes ahead.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audio.devapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audio.devapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audio.devapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // Loader results, including FILE_NOT_FOUND. loadingFile starts empty for the same reason.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audio.devapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audio.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audio.devapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audio.devapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Results from AudioCacheUpdater; its SAVED, CANCELLED and ERROR broadcasts end the
        // bookkeeping for downloads made for another cache.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audio.devapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audio.devapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audio.devapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.audio.devapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.audio.devapp.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED absent or false the save always runs. With it true, the save
            // runs only when lastChangeTime is newer than lastSaveTime.
            if (intent.getBooleanExtra("com.example.audio.devapp.extra.ONLY_IF_CHANGED", false) == false ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audio.devapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // startLoad drops an empty name and a name that is already loading.
            startLoad(filename);
        } else if (action.equals("com.example.audio.devapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audio.devapp.AudioCache.action.DOWNLOAD")) {
            // overwrite only decides whether download() tries its already-cached shortcut.
            // autoplay and its PendingIntent travel with the download and are fired when a
            // DOWNLOADED or updater SAVED broadcast comes back with AUTOPLAY set.
            String uri = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audio.devapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audio.devapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audio.devapp.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audio.devapp.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
            // The return value is dropped. When the file existed, the outcome reaches listeners as
            // a DELETED or ERROR broadcast.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * only updates the one notification, which PROGRESS updates also replace through
     * notificationManager.
     */
    private  void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFile, but only when changes are newer than the last save.
     * It is called when the download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }

    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Requires a non-empty name, a non-null map and no running save of the same name. The map is
     * registered under the name before the saver starts, so findMap(filename) returns it from then
     * on. savingFile is set so the saver's result can be matched. ContextCompat uses
     * startForegroundService on O and later, and startService before that.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                filename.equals(savingFile) == false) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);
            intent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. A load of another name
     * replaces loadingFile, so CANCELLED and error results are only reported for the latest load.
     * queuedFile is cleared when it names this file.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
                filename.equals(loadingFile) == false) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
            loadingFile = filename;
            this.startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Static, so every instance shares one registry. A null map removes the name's entry instead
     * of storing null, which ConcurrentHashMap rejects; null and empty names are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and when nothing has ever been
     * registered.
     */
    public static AudioCacheMap findMap(final String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Makes the named cache current. With no registered map, it starts from an empty map,
     * registers it and asks the loader to fill it; the LOADED result then calls back here. With a
     * registered map, it attaches this service's listeners and, when merge is set, calls mergeFrom
     * with the outgoing map unless it is the same object. currentFile changes in both cases.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap cacheMap = findMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), mapListener);
            cache.statusListener = statusListener;
            registerMap(filename, cache);
            startLoad(filename);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (merge && cache != null) {
                if (cacheMap != cache) {
                    cacheMap.mergeFrom(cache);
                }
            }
            cache = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Example: a change stamped at 5000 ms after a save stamped at 4000 ms gives true; a SAVED
     * result stamped at 6000 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds the URI to the in-flight set, creating the set on first use. A URI that is already
     * present stays a single entry.
     */
    private void markPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }
        pendingFiles.add(key);
    }

    /**
     * Null-safe membership test; false once the set has been dropped for being empty.
     */
    final boolean isPending(final String key) {
        return pendingFiles != null && key != null &&
                pendingFiles.contains(key);
    }

    /**
     * Download without overwrite or autoplay. Returns true when the file is already cached with
     * its file present, is already pending, or a download was started; otherwise false, for
     * example when no network is available.
     */
    public final boolean ensureCached(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Builds the notification template on first use, on the channel created in onCreate. It is
     * ongoing, so the user cannot dismiss it, and alert-once, so progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Set the info for the views that show in the notification panel.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A pending URI returns true at once and starts nothing. A cached URI whose file still exists
     * is marked READY, announced with ALREADY_IN_CACHE, and returns true. Otherwise, when the
     * network is available, a FileDownloader is started and the URI is marked pending. A cached
     * URI whose file has gone missing falls through to a new download. Returns false for a null
     * map, an empty URI or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(uri)) {
            result = true;
        } else {
            if (cache != null && uri != null && uri.length() > 0) {
                // overwrite skips this shortcut, so the file is always fetched again.
                if (overwrite == false && cache.isCached(uri)) {
                    final String toPath = cache.getFilePath(uri);
                    final File toFile = new File(toPath);
                    if (toFile.exists()) {
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyCached(uri, toPath);
                        result = true;
                    }
                }
                if (result != true) {
                    if (NetworkChecker.isAvailable()) {
                        // Only a started download is counted and shown, so that its end drops it.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The empty content text above clears a file name that an earlier PROGRESS
                        // update left on the shared builder.
                        showForegroundNotification(notification);
                        // The entry shows QUEUED before the downloader service is even started.
                        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                        String cacheDirectory = cache.getDirectory();
                        File dir = new File(cacheDirectory);
                        dir.mkdirs();
                        // A new file name is generated and stored for the URI before the target
                        // path is read, so getFilePath returns a path built on that name.
                        String filename = cache.createFileName(uri);
                        cache.setFileName(uri, filename);
                        String toPath = cache.getFilePath(uri);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.audio.devapp.extra.FROM_URI", uri);
                        intent.putExtra("com.example.audio.devapp.extra.TO_PATH", toPath);
                        intent.putExtra("com.example.audio.devapp.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.audio.devapp.extra.AUTOPLAY", autoplay);
                        // Stamps the name of the cache that is current now. FileDownloaderReceiver
                        // uses it to tell whether the result belongs to whichever cache is current
                        // when the result arrives, and forwards it to AudioCacheUpdater when it
                        // does not.
                        intent.putExtra("com.example.audio.devapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.example.audio.devapp.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.example.audio.devapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.example.audio.devapp.extra.OVERWRITE", false);
                        final ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
                        unacceptableMIMETypes.add("text/html");
                        intent.putStringArrayListExtra("com.example.audio.devapp.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMIMETypes);
                        startService(intent);
                        // Once the URI is marked pending, a repeated download() for it returns
                        // true without starting another download.
                        markPending(uri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true as soon as the URI is cached and the network is available, before any file is
     * deleted. An existing file is removed by a FileDeleteTask, whose callback marks the entry
     * uncached and READY and broadcasts DELETED, or broadcasts ERROR on failure. A cached entry
     * whose file is missing is marked the same way at once, with no broadcast. An empty path
     * changes nothing but still returns true.
     */
    public final boolean deleteCache(final String uri) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(uri)) {
                    result = true;
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file != null && file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * These accessors forward to the current map and return neutral values when cache is null, as
     * it is after onDestroy: an empty string, CacheItem.empty() or false.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.isDownloaded(key);
        }
        return downloaded;
    }

    public final boolean isCached(String key) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that download and delete set.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }

    /**
     * Each of these setters does nothing when cache is null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (cache != null) {
            filename = cache.getFileName(key);
        }
        return filename;
    }

    /**
     * Receivers are unregistered first and savingFile is reset, so saveIfChanged can start a final
     * save even while another save was running; this instance no longer receives that result. The
     * save must come before cache is cleared. The listeners are detached so that the map, which
     * can stay reachable through the static registry, stops calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind hands out a new LocalBinder around this instance, so bound clients call the public
     * methods directly on the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The broadcasts below all carry CATEGORY_DEFAULT and go through LocalBroadcastManager, so
     * only receivers in this process see them. File events use FROM_URI and TO_PATH, and
     * cache-file events use FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audio.devapp.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent by download() in place of DOWNLOADED when the file was already present.
     */
    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audio.devapp.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audio.devapp.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no message,
     * for results that carry neither.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.devapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.devapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audio.devapp.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Handles results of the updater started for downloads that finished for a cache other than
     * the current one. SAVED announces the download and fires any autoplay intent. SAVED,
     * CANCELLED and ERROR end the download's count only while its key is still pending, so a
     * download already ended by FileDownloaderReceiver is not subtracted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audio.devapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audio.devapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.audio.devapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audio.devapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audio.devapp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key is still pending when FileDownloaderReceiver did not end this
                    // download because the current map did not report the URI. Example: with two
                    // counted downloads, this one ending lowers activeDownloads from 2 to 1, and
                    // the notification stays.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Reaching zero saves outstanding changes once and removes the
                        // notification with stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The key is not pending, so its count was already handled and only the
                        // broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audio.devapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR send no broadcast here; they only release the pending
                    // key and its count.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audio.devapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader events into the current map, the progress notification and AudioCache
     * broadcasts, and ends the download count on DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            /*
             * Downloads carry the file name of the audio cache they were
             * started for. Intents naming the current cache are always
             * processed; others only when the current cache knows the URI.
             * Finished downloads for another cache are handed to
             * AudioCacheUpdater so that cache can be updated.
             */
            final String intentCacheFilename =
                    intent.getStringExtra("com.example.audio.devapp.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name never matches, so such broadcasts are accepted only through the
            // isDownloaded check.
            final boolean forCurrentCache = intentCacheFilename != null &&
                    intentCacheFilename.equals(currentFile);
            // This is a separate if, not part of the else-if chain below, but the actions differ,
            // so at most one branch runs. Marking the URI pending again keeps it pending even when
            // download() on this instance did not add it, and it does not raise the count.
            if ("com.example.audio.devapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (forCurrentCache || cache.isDownloaded(from))) {
                    String to = intent.getStringExtra("com.example.audio.devapp.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    markPending(from);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audio.devapp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audio.devapp.extra.FROM_URI", from);
                    broadcastIntent.putExtra("com.example.audio.devapp.extra.TO_PATH", to);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.audio.devapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cache.isDownloaded(from)) {
                        String to = intent.getStringExtra("com.example.audio.devapp.extra.TO_PATH");
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audio.devapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audio.devapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether the download counts is decided before pending is cleared: for
                        // the current cache it always counts, and otherwise only while it is still
                        // pending. Removing the key afterwards means a later updater SAVED for it
                        // will not lower the count again.
                        boolean countedDownload = forCurrentCache || isPending(from);
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (countedDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache is forwarded even if it was handled
                    // above. The updater gets the original extras plus the cache name, KEY and
                    // PATH. An empty name, URI or path skips the hand-off, which covers broadcasts
                    // with no cache name.
                    if (forCurrentCache == false) {
                        final String cacheFilename = intent.getStringExtra("com.example.audio.devapp.extra.AUDIO_CACHE_FILENAME");
                        final String path = intent.getStringExtra("com.example.audio.devapp.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.isEmpty() == false &&
                                from != null && from.isEmpty() == false &&
                                path != null && path.isEmpty() == false) {
                            Intent updateIntent = new Intent("com.example.audio.devapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.audio.devapp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.example.audio.devapp.extra.KEY", from);
                            updateIntent.putExtra("com.example.audio.devapp.extra.PATH", path);
                            // Started through ContextCompat as a foreground service, the same way
                            // as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.audio.devapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Missing byte extras default to 0. The name shown is the part of TO_PATH after
                // the last '/', or after the last backslash if there is no '/'. For example,
                // "/files/audio/a1.mp3" gives "a1.mp3", and a path with neither separator is shown
                // whole.
                String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (forCurrentCache || cache.isDownloaded(from))) {
                    long bytesWritten = intent.getLongExtra("com.example.audio.devapp.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.example.audio.devapp.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.example.audio.devapp.extra.TO_PATH");
                    String filename = "";
                    if (to != null) {
                        int slashIndex = to.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = to.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = to.substring(slashIndex + 1);
                        } else {
                            filename = to;
                        }
                    }
                    // Byte counts are cast to int for setProgress. The notification is posted
                    // under the foreground id, so it replaces the one startForeground showed.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) contentLength, (int) bytesWritten, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.audio.devapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (forCurrentCache || cache.isDownloaded(from))) {
                    // The status is set for every accepted broadcast, but the count ends only for
                    // the current cache or a URI that is still pending.
                    cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentCache || isPending(from)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audio.devapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.audio.devapp.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (forCurrentCache || cache.isDownloaded(from))) {
                    // A non-empty ERROR_MESSAGE is passed on with the URI; otherwise a bare ERROR
                    // broadcast is sent.
                    cache.setStatus(from, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.audio.devapp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(from, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentCache || isPending(from)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the name in savingFile, so results from a save of another name, or
     * from a save started before onDestroy reset it, are ignored. SAVED, CANCELLED and ERROR each
     * clear savingFile and then start the queued load, so that load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audio.devapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The timestamp is taken when the result arrives, so any change stamped
                    // earlier, including one made during the save, counts as saved. Only SAVED
                    // stamps it; after CANCELLED or ERROR the changes stay unsaved, and the next
                    // saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audio.devapp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audio.devapp.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // Process pending load request if there is one.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Process pending load request if there is one.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Process pending load request if there is one.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. When a LOADED result takes effect, it either merges a loaded file
     * into the current cache or switches to the loaded map for currentFile; lastChangeTime is then
     * stamped and LOADED is broadcast. CANCELLED, FILE_NOT_FOUND and ERROR results for the name in
     * loadingFile clear that name and are reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audio.devapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose content is folded into the current cache
                    // and whose file is then deleted.
                    boolean merging =
                        intent.getBooleanExtra("com.example.audio.devapp.extra.MERGE_AND_DELETE", false);
                    boolean notify = false;
                    if (merging) {
                        if (filename != null &&
                                filename.length() > 0 &&
                                filename.equals(currentFile) == false) {
                            // The merge needs a name other than currentFile and a map registered
                            // under that name; otherwise the result is ignored, and loadingFile is
                            // not cleared.
                            AudioCacheMap filenameMap = findMap(filename);
                            if (filenameMap != null) {
                                notify = true;
                                if (filenameMap != null) {
                                    filenameMap.mapListener = mapListener;
                                    filenameMap.statusListener = statusListener;
                                    if (filenameMap != cache && cache != null) {
                                        // The current map's entries go into the loaded map through
                                        // mergeFrom. The loaded map then becomes current and is
                                        // registered under currentFile, so currentFile keeps its
                                        // name but now refers to the merged map.
                                        filenameMap.mergeFrom(cache);
                                    }
                                    cache = filenameMap;
                                    registerMap(currentFile, cache);
                                }
                                // The file is looked up in the app's private files directory
                                // through getFileStreamPath. It is deleted in the background, and
                                // the outcome is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The name is flagged as not found in preferences and removed from
                                // the registry, so findMap no longer returns the merged map under
                                // its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                    cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                    } else {
                        // A plain load takes effect only for currentFile; a LOADED result for any
                        // other name only ends its load.
                        if (filename.equals(currentFile)) {
                            // merge is true, so if a different map is registered under this name,
                            // the outgoing map is merged into it before it becomes current.
                            switchCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            notify = true;
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                    if (notify) {
                        // Stamping a change after a load makes the next saveIfChanged write the
                        // loaded or merged state back to the file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.audio.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                boolean merging =
                        intent.getBooleanExtra("com.example.audio.devapp.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged in preferences, and loadingFile is
                // left as it is. For a plain load, it is reported as ERROR when it matches
                // loadingFile.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.audio.devapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audio.devapp.extra.FILENAME");
                boolean merging =
                        intent.getBooleanExtra("com.example.audio.devapp.extra.MERGE_AND_DELETE", false);
                // A failed merge load is neither reported nor does it clear loadingFile.
                if (merging) {
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each call stamps lastChangeTime, which marks the cache unsaved. It broadcasts STATUS_CHANGE
     * with the status name and the key, and forwards to listener when one is set. It is attached
     * to maps in onCreate, switchCache and the merge path, and detached in onDestroy.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audio.devapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audio.devapp.extra.STATUS", status.name());
            intent.putExtra("com.example.audio.devapp.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Stores true in the private "AudioCacheService" preferences under "notfound_" plus the name;
     * for a file named list.cache the key is "notfound_list.cache". apply() writes asynchronously.
     * Null and empty names are skipped.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
