package com.bellatix.kink2de.devapp;

/**
 * Stand-in for the audio player: it keeps the playlist that it plays, as the playlist manager
 * tells it, and plays nothing.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
