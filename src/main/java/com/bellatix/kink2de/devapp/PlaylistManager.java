package com.bellatix.kink2de.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bellatix.kink2de.devapp.Playlist.PlaylistExpander;
import com.bellatix.kink2de.devapp.Playlist.PlaylistLoader;
import com.bellatix.kink2de.devapp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bellatix.kink2de.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; a LOAD intent without a max-age extra treats files older than one
     * day as stale.
     */
    private static final long DEFAULT_MAX_AGE_OF_PLAYLIST_FILE_MS = 86400000L;

    private static final String PREFS_NAME =
            "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist that is currently loaded and, if applicable, expanded.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving reuses playlistLoader, so while status is SAVING the loader is writing the file
        // and is left alone.
        if (this.status != PlaylistStatus.SAVING) {
            // set playlistLoader to cancelled if still loading or waiting
            if (this.playlistLoader != null
                    && ((this.playlistLoader.state == LoaderState.LOADING) || (this.playlistLoader.state == LoaderState.WAITING)))
                this.playlistLoader.state = LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null
                && ((this.playlistExpander.state == PlaylistExpander.ExpanderState.STARTED) || (this.playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING)))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
     * expander that onHandleIntent is still running for an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if action is to cancel the loading/expanding/saving
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class resets this flag, so later LOAD and EXPAND intents handled by
            // this instance report cancellation.
            this.cancelled = true;
            // cancel running loader and expander
            if (playlistLoader != null)
                playlistLoader.state = LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            this.stopSelf();
        }
        // The CANCEL intent is still queued and then ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle only actions LOAD, EXPAND, SAVE and CANCEL. Does nothing if there's another action,
     * if no action is specified or if Intent is null.
     * <p/>
     * If the LOAD action is called, the mandatory extra
     * {@link #EXTRA_FILENAME} is used to open the file and create a
     * playlist describing it.
     * It also reads the optional extra {@link #EXTRA_MAX_AGE_MILLISECS}.
     * <p/>
     * The LOAD action sets the static instance variable currentPlaylist if successful and sends
     * the broadcast intents {@link #BROADCAST_PLAYLIST_LOADED}
     * (successful) or {@link #BROADCAST_PLAYLIST_NOT_LOADED} (not loaded,
     * e.g. when File is stale).
     * <p/>
     * If the action is EXPAND the static variable currentPlaylist needs to be set
     * using the LOAD action.
     * The extras {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
     * and {@link #EXTRA_TRACK_TYPES_RES_ID} must be set to
     * valid string-array resources.
     * <p/>
     * The expanded playlist is saved under the filename given by {@link #EXTRA_FILENAME}
     * only if the boolean extra {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.
     * If this extra is not set, the expanded playlist is NOT saved.
     * <p/>
     * The EXPAND action sets the static instance variable currentPlaylist if successful and sends
     * the broadcast intent {@link #BROADCAST_PLAYLIST_EXPANDED}
     * <p/>
     * SAVE uses the file specified by {@link #EXTRA_FILENAME} and saves the
     * currentPlaylist to it. If this playlist has already been saved it is saved again.
     * currentPlaylist can be obtained either by the LOAD or by the EXPAND action. It must not
     * be null.
     * <p/>
     * The SAVE action sends the broadcast intent {@link #BROADCAST_PLAYLIST_SAVED}.
     * <p/>
     * CANCEL cancels e.g. loading/expanding by setting the variable cancelled which is checked
     * regularly (does not really cancel everything immediately).
     * After that stopSelf is called.
     * <p/>
     * Note: can be in another Thread than onCreate !!!!
     * But never at the same time. Good synchronization is only required for
     * cancelled and status !
     *
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                // get filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit value of 0 or less disables the age check (see createLoadIntent).
                final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_OF_PLAYLIST_FILE_MS);
                // try to load playlist
                Playlist playlist = null;
                // A null filename gives an error broadcast without a filename extra. An empty one
                // includes the empty string.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMilliSec);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // if cancelled or playlistLoader stopped, report the cancellation
                if (cancelled
                        || ((this.playlistLoader != null) && this.playlistLoader.isCancelled())
                        || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    // Playlist couldn't be loaded -> send broadcast
                    final Intent finishedIntent = new Intent();
                    finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status comes from loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so
                    // receivers can tell why nothing was loaded.
                    finishedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    finishedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(finishedIntent);
                } else {
                    if (playlist != null) {
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist; // needed here
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(finishedIntent);

                    }
                } // LOADED
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Take a snapshot of the static so a concurrent setCurrentPlaylist cannot swap the
                // source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    // error if static currentPlaylist isn't set
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // get resources IDs for arrays to expand playlist
                int filesResArrayId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResArrayId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResArrayId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResArrayId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                // get filename to save
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not caught here. With saving requested, savePlaylist then
                // reports ERROR_SAVING.
                boolean suppressSaving = "".equals(filenameToSave) ||
                        (! intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // expand playlist unless cancelled
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // This is stored in the field so onStartCommand and onDestroy can cancel
                        // it while addTracks runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResArrayId);
                            String[] titles = res.getStringArray(titlesResArrayId);
                            String[] descriptions = res.getStringArray(descriptionsResArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesResArrayId);
                            this.playlistExpander.pathPattern = sourcePlaylist.pathPattern;
                            // The track index and position are copied so playback continues at the
                            // same place in the expanded playlist.
                            this.playlistExpander.currentTrack = sourcePlaylist.currentTrack; // use track from source playlist
                            this.playlistExpander.currentTrackPosition = sourcePlaylist.currentTrackPosition; // use track from source playlist
                            this.playlistExpander.playMode = sourcePlaylist.playMode;
                            expandedPlaylist = this.playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .createPlaylist();
                        }
                    }
                }
                // if playlistExpander was cancelled, report the cancellation
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // send broadcast now
                    if ((expandedPlaylist != null)) {
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist; // needed here
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(finishedIntent);
                    }

                    // save playlist if not suppressed
                    if (!suppressSaving) {
                        this.savePlaylist(expandedPlaylist, filenameToSave);
                    }
                } else { // error expanding playlist
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel was already done in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Get filename ....
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // .... and save static playlist
                this.savePlaylist(currentPlaylist, filename);

            }
        }
    }

    /**
     * Returns null unless the file loaded and is fresh. The status set here tells callers why.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSec) {
        // load infos about playlist from file
        this.playlistLoader = new PlaylistLoader();
        // now create Playlist Object
        Playlist playlist = null;
        if (this.playlistLoader != null)
            try {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                final long nowTimeStamp = System.currentTimeMillis();
                // initialize the playlistLoader
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() &&
                        this.playlistLoader.state != LoaderState.COMPLETED) {
                    // Example: now 100,000,000 and timestamp 20,000,000 give an age of 80,000,000,
                    // which is fresh under the 86,400,000 default. A timestamp ahead of now gives
                    // a negative age, which counts as stale.
                    long ageOfPlaylistInMS = nowTimeStamp - this.playlistLoader.timestamp;
                    if ( // a maximum age of 0 or less disables the age check
                            (maxAgeMilliSec > 0) &&
                            ((ageOfPlaylistInMS < 0)
                                    // the file has a timestamp in the future
                                    || (ageOfPlaylistInMS > maxAgeMilliSec)
                            )
                            )
                        this.setStatus(PlaylistStatus.STALE);
                    else {
                        // Read data now
                        playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * This replaces playlistLoader with a writer, so any earlier loader is no longer reachable for
     * cancellation.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        boolean error = false;
        if ((playlistToSave != null) && (filenameToSave != null) &&
                !filenameToSave.equals("")) {
            this.setStatus(PlaylistStatus.SAVING);
            // create a loader from the playlist to write it
            this.playlistLoader = new PlaylistLoader(playlistToSave);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filenameToSave);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filenameToSave);
                } catch (IOException e1) {
                    error = true;
                    e1.printStackTrace();
                }
            }
        } else
            error = true;
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filenameToSave, null);
        }
    }

    /**
     * Status is persisted so readStatus can report it to other components without a reference to
     * this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.writeStatusPreference(PREF_STATUS, newStatus);
    }

    private void writeStatusPreference(String prefKey, PlaylistStatus newStatus) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, newStatus.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status of the PlaylistManager from the shared preferences.
     *
     * @return PlaylistStatus from preferences.
     * Return UNKNOWN, when not found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant, so renaming a constant breaks stored values.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Helper method to tell whether PlaylistManager is expanding or not.
     *
     * @return true if it is expanding, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to tell whether PlaylistManager is loading or expanding.
     *
     * @return true if it is loading or expanding, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Helper method to tell whether PlaylistManager is saving or expanding.
     *
     * @return true if it is saving or expanding, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Helper method to create a LOAD intent for the given file without a maximum age.
     *
     * @param context the context used to address this service
     * @param filenameToPlay the file to load
     * @return Intent for loading the playlist
     */
    static Intent createLoadIntent(Context context, String filenameToPlay) {
        // This is an explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD,
                null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToPlay);
        // A max age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String savedFilename) {
        // Send broadcast intent
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_FILENAME, savedFilename);
        this.broadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Send error broadcast intent
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets status before calling this, so the extra names the failure or
        // cancellation.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Return the prefix of the action constants of this service.
     * @return the prefix of the action constants of this service
     */
    public static String getActionPrefix() {
        // Actions and broadcasts are this prefix plus "action." or "broadcast.". Extra keys use a
        // different, shorter prefix and are not covered.
        return "com.bellatix.kink2de.devapp.Audioplayer_1612649120_298d1faa8a.PlaylistManager.";
    }
}
