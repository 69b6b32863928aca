/*
 * Tests PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions, each sent as a started intent
 * through a fresh Host that records the broadcasts extra() reads back. The current playlist is
 * static state shared with AudioService.playlist. The Host constructor clears it, and tests set it
 * with setCurrentPlaylist before SAVE or EXPAND. Outcomes are checked three ways: through
 * broadcast extras, through the status persisted and read with readStatus, and through the fields
 * of the resulting current playlist.
 */
package com.bellatix.kink2de.devapp;

import static com.bellatix.kink2de.devapp.PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this prefix, which differs from the action prefix that getActionPrefix supplies.
     */
    private static final String EXTRA = "com.bellatix.kink2de.devapp.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Builds an explicit intent for PlaylistManager; filename may be null when the action needs
     * none.
     */
    private Intent intent(String action, String filename) {
        return new Intent(getActionPrefix() + "action." + action, null, host.app,
                PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Reads from the latest broadcast of that kind; if none was sent, last returns null and this
     * throws NullPointerException.
     */
    private String extra(String broadcast, String name) {
        return host.last(Host.PLAYLIST + broadcast).getStringExtra(EXTRA + name);
    }

    /**
     * Two files but one title, no descriptions and two types, so the second track ends with an
     * empty title and description, as the check of "b.mp3|||speech" below expects.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Mine");
        expander.pathPattern = "/music/%s";
        expander.currentTrack = 1;
        expander.currentTrackPosition = 4200L;
        expander.playMode = 2;
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A"}, new String[0],
                new String[]{"music", "speech"}).createPlaylist();
    }

    /**
     * Compares only the header fields; callers check tracks separately.
     */
    private static void assertFields(Playlist expected, Playlist actual) {
        assertEquals(expected.name, actual.name);
        assertEquals(expected.pathPattern, actual.pathPattern);
        assertEquals(expected.currentTrack, actual.currentTrack);
        assertEquals(expected.currentTrackPosition, actual.currentTrackPosition);
        assertEquals(expected.playMode, actual.playMode);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = playlist("p1");
        setCurrentPlaylist(saved);
        host.start(intent("SAVE", "saved.txt"));
        assertEquals("saved.txt", extra("PLAYLIST_SAVED", "FILENAME"));
        // Clearing the playlist makes the following LOAD prove it restores from the file rather
        // than keeping the object in memory.
        setCurrentPlaylist(null);

        host.start(intent("LOAD", "saved.txt"));
        assertEquals("p1", extra("PLAYLIST_LOADED", "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // LOAD installs its result both as the current playlist and in AudioService.
        assertSame(loaded, AudioService.playlist);
        assertFields(saved, loaded);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals("b.mp3|||speech", second.file + "|" + second.title + "|" + second.description + "|" + second.trackType);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws IOException {
        // This file's header leads LOAD to report STALE, while the load intent from
        // createLoadIntent further down accepts the same file; its single tab-separated track has
        // the title X.
        host.write("old.txt", "1000\np2\nOld\n\n0\n0\n0\nx.mp3\tX\t\t\n");
        host.start(intent("LOAD", "old.txt"));
        assertEquals("STALE", extra("PLAYLIST_NOT_LOADED", "STATUS"));
        assertNull(getCurrentPlaylist());

        host.start(intent("LOAD", "missing.txt"));
        assertEquals("NOT_FOUND", extra("PLAYLIST_NOT_LOADED", "STATUS"));

        // A file that can't be parsed is reported as ERROR_LOADING through PLAYLIST_NOT_LOADED.
        host.write("bad.txt", "soon\n");
        host.start(intent("LOAD", "bad.txt"));
        assertEquals("ERROR_LOADING", extra("PLAYLIST_NOT_LOADED", "STATUS"));

        // An empty filename produces an ERROR broadcast instead, and ERROR_LOADING is also
        // persisted as the status.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", extra("ERROR", "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));

        // createLoadIntent has no age check
        host.start(createLoadIntent(host.app, "old.txt"));
        assertEquals("p2", extra("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals("X", getCurrentPlaylist().tracks.get(0).title);
    }

    @Test
    public void expandRebuildsFromArraysAndSaves() {
        Playlist source = playlist("p3");
        setCurrentPlaylist(source);
        host.start(intent("EXPAND", "expanded.txt")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // EXPAND with SAVE_AFTER_EXPANDING sends both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        assertEquals("p3", extra("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("expanded.txt", extra("PLAYLIST_SAVED", "FILENAME"));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The header fields carry over from the source, while the tracks are rebuilt from the
        // resource arrays, one per title.
        assertFields(source, expanded);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        // This assumes playlist_titles has at least three entries.
        assertEquals(titles[2], expanded.tracks.get(2).title);
        // The persisted status ends as SAVED, because the save runs after the expansion.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isSavingOrExpanding(host.app));

        // Reloading the saved file yields the same track count, which shows the expanded tracks
        // were written.
        host.start(createLoadIntent(host.app, "expanded.txt"));
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandOrSaveWithoutPlaylistIsAnError() {
        // Host cleared the current playlist, so there is nothing to expand or save.
        host.start(intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", extra("ERROR", "STATUS"));
        assertFalse(isExpanding(host.app));
        host.start(intent("SAVE", "none.txt"));
        assertEquals("ERROR_SAVING", extra("ERROR", "STATUS"));
        assertEquals("none.txt", extra("ERROR", "FILENAME"));
    }

    @Test
    public void cancelReachesLaterLoadsAndStopsTheService() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p4", "Cancelled");
        // Cancelling before createPlaylist makes it return null.
        expander.cancel();
        assertNull(expander.addTracks(new String[]{"a.mp3"}, new String[0], new String[0], new String[0]).createPlaylist());

        setCurrentPlaylist(playlist("p4"));
        // CANCEL and LOAD are only queued here; host.start then delivers all three intents in
        // order to one service instance.
        host.app.startService(intent("CANCEL", null));
        host.app.startService(intent("LOAD", "missing.txt"));
        host.start(intent("EXPAND", null));
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Only two broadcasts arrive: the cancelled load and the cancelled expand.
        assertEquals(2, host.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", extra("ERROR", "STATUS"));
        assertEquals("p4", extra("ERROR", "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // the cancelled service stopped; a new one loads again
        host.start(intent("LOAD", "missing.txt"));
        assertEquals("NOT_FOUND", extra("PLAYLIST_NOT_LOADED", "STATUS"));
    }
}
