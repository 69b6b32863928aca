package com.bellatix.kink2de.devapp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file is plain UTF-8 text: the time of saving in milliseconds,
 * then id, name, pathPattern, currentTrack, currentTrackPosition and playMode, one a line, then
 * one line a track with file, title, description and track type separated by tabs.
 */
public class Playlist {
    String id;
    String name;
    String pathPattern;
    int currentTrack;
    long currentTrackPosition;
    int playMode;
    final List<Track> tracks = new ArrayList<Track>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /** A field that a shorter array lacks stays empty. */
    private static String at(String[] values, int i) {
        return i < values.length ? values[i] : "";
    }

    private Playlist() {
    }

    /**
     * Reads the rest of the file that loader.load opened, unless the loader is cancelled.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        BufferedReader reader = loader.reader;
        try {
            if (!loader.isCancelled()) {
                loader.state = PlaylistLoader.LoaderState.LOADING;
            }
            this.id = readLine(reader);
            this.name = readLine(reader);
            this.pathPattern = readLine(reader);
            this.currentTrack = (int) readNumber(reader);
            this.currentTrackPosition = readNumber(reader);
            this.playMode = (int) readNumber(reader);
            String line;
            while (!loader.isCancelled() && (line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                this.tracks.add(new Track(fields[0], at(fields, 1), at(fields, 2), at(fields, 3)));
            }
        } finally {
            reader.close();
        }
        if (!loader.isCancelled()) {
            loader.state = PlaylistLoader.LoaderState.COMPLETED;
        }
    }

    private static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException("playlist file ends early");
        }
        return line;
    }

    private static long readNumber(BufferedReader reader) throws IOException {
        try {
            return Long.parseLong(readLine(reader));
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a playlist file in two steps (load, then new Playlist) or writes one (save).
     */
    static class PlaylistLoader {
        enum LoaderState { WAITING, LOADING, COMPLETED, CANCELLED }

        volatile LoaderState state = LoaderState.LOADING;
        /** Time the file was saved, read by load. */
        long timestamp;
        private BufferedReader reader;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Opens the file in the app's files dir, reads its timestamp and waits for the Playlist
         * constructor to read the rest.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                timestamp = readNumber(reader);
            } catch (IOException e) {
                reader.close();
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.WAITING;
            }
        }

        void save(Context context, String filename) throws IOException {
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                timestamp = System.currentTimeMillis();
                out.write(timestamp + "\n" + playlist.id + "\n" + playlist.name + "\n" + playlist.pathPattern
                        + "\n" + playlist.currentTrack + "\n" + playlist.currentTrackPosition + "\n" + playlist.playMode + "\n");
                for (Track track : playlist.tracks) {
                    out.write(track.file + "\t" + track.title + "\t" + track.description + "\t" + track.trackType + "\n");
                }
            } finally {
                out.close();
            }
            state = LoaderState.COMPLETED;
        }
    }

    /**
     * Builds a playlist from string arrays; cancel() may come from another thread.
     */
    static class PlaylistExpander {
        enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        volatile ExpanderState state = ExpanderState.STARTED;
        String pathPattern;
        int currentTrack;
        long currentTrackPosition;
        int playMode;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /** Returns null once cancelled. */
        Playlist createPlaylist() {
            if (isCancelled()) {
                return null;
            }
            playlist.pathPattern = pathPattern;
            playlist.currentTrack = currentTrack;
            playlist.currentTrackPosition = currentTrackPosition;
            playlist.playMode = playMode;
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
