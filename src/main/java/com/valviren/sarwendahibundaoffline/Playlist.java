package com.valviren.sarwendahibundaoffline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist and its tracks. Its file, in the app's files directory, is plain text, one
 * tab-separated line each: "saved", the time in milliseconds it was saved; "id", "dir", "name",
 * "folder", "type" and "tag" with their values; and "track" with the track's file, title,
 * description and type.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String dir;
    public final String name;
    public final String folder;
    public final String type;
    public final String tag;
    public final List<Track> tracks;

    private Playlist(final String id, final String dir, final String name, final String folder, final String type,
                     final String tag, final List<Track> tracks) {
        this.id = id;
        this.dir = dir;
        this.name = name;
        this.folder = folder;
        this.type = type;
        this.tag = tag;
        this.tracks = tracks;
    }

    /**
     * The playlist that a completed loader read.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        this(loader.playlist.id, loader.playlist.dir, loader.playlist.name, loader.playlist.folder,
                loader.playlist.type, loader.playlist.tag, loader.playlist.tracks);
    }

    /**
     * Reads and writes playlist files. A load goes from STARTING to RUNNING to COMPLETED, and stops
     * where the manager sets CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            STARTING, RUNNING, COMPLETED, CANCELLED
        }

        public volatile LoadState state = LoadState.STARTING;
        /**
         * The time that the loaded file records as its save.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(final Context context, final String filename) throws IOException {
            if (!isCancelled()) {
                state = LoadState.RUNNING;
            }
            final Map<String, String> fields = new HashMap<>();
            final List<Track> tracks = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    final String[] values = line.split("\t", -1);
                    if ("track".equals(values[0])) {
                        tracks.add(new Track(values[1], values[2], values[3], values[4]));
                    } else {
                        fields.put(values[0], values[1]);
                    }
                }
                loadedAt = Long.parseLong(fields.get("saved"));
            } catch (RuntimeException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            playlist = new Playlist(fields.get("id"), fields.get("dir"), fields.get("name"), fields.get("folder"),
                    fields.get("type"), fields.get("tag"), tracks);
            if (!isCancelled()) {
                state = LoadState.COMPLETED;
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write("saved\t" + System.currentTimeMillis() + "\nid\t" + playlist.id + "\ndir\t" + playlist.dir
                        + "\nname\t" + playlist.name + "\nfolder\t" + playlist.folder + "\ntype\t" + playlist.type
                        + "\ntag\t" + playlist.tag + "\n");
                for (Track track : playlist.tracks) {
                    writer.write("track\t" + track.file + "\t" + track.title + "\t" + track.description + "\t" + track.type + "\n");
                }
            }
        }
    }

    /**
     * Makes a playlist's tracks from arrays of file ids, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            STARTING, RUNNING, COMPLETED, CANCELLED
        }

        public volatile ExpandState state = ExpandState.STARTING;
        public String name;
        public String folder;
        public String type;
        public String tag;
        private final String id;
        private final String dir;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String dir) {
            this.id = id;
            this.dir = dir;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track for each file id, its file in the playlist's dir. It stops where cancelled.
         */
        public PlaylistExpander expand(final String[] fileIds, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < fileIds.length && !isCancelled(); i++) {
                tracks.add(new Track(new File(dir, fileIds[i]).getPath(), titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.COMPLETED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, dir, name, folder, type, tag, new ArrayList<>(tracks));
        }
    }
}
