/*
 * Holds an immutable playlist and two helpers that produce one on a worker thread while the main
 * thread may cancel. PlaylistFile reads and writes a binary file: a magic int, six nullable
 * strings, a track count, then four nullable strings per track; its state moves from LOADING to
 * DONE, ERROR or CANCELLED. PlaylistBuilder fills tracks from parallel arrays, moving from PENDING
 * through EXPANDING to DONE. Both hand their own track list object to the private constructor,
 * which keeps it without copying.
 */
package com.galribex.fullquranmp3offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its text fields and its tracks. It is loaded from a private file by PlaylistFile,
 * which also writes it, or made by PlaylistBuilder.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String description;
    public final String imagePath;
    public final String author;
    public final String category;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String description, String imagePath, String author,
                     String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imagePath = imagePath;
        this.author = author;
        this.category = category;
        this.tracks = tracks;
    }

    /**
     * The playlist that file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Use only once load has ended: fields are taken as they stand, so after ERROR they may be
        // null with no tracks, and after a cancel only the tracks read so far are there.
        this(file.id, file.title, file.description, file.imagePath, file.author, file.category, file.tracks);
    }

    /**
     * Reads and writes a playlist in the app's private files. What write writes, load reads back.
     */
    public static class PlaylistFile {

        public enum LoadState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        // First int of every playlist file: "PLST".
        private static final int MAGIC = 0x504c5354;

        /**
         * Set by the manager from the main thread to SAVING or CANCELLED; LOADING until load ends.
         */
        public volatile LoadState state = LoadState.LOADING;
        /**
         * Modification time of the loaded file, in milliseconds.
         */
        public long lastModified;

        /**
         * Null until load or the copying constructor sets them; null is allowed throughout because
         * writeString flags it.
         */
        private String id;
        private String title;
        private String description;
        private String imagePath;
        private String author;
        private String category;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistFile() {
        }

        /**
         * Copies the fields; the track list is new but holds the same Track objects, which cannot
         * change.
         */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            imagePath = playlist.imagePath;
            author = playlist.author;
            category = playlist.category;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the private file filename. The state ends DONE, or ERROR when the file is not a
         * playlist; a cancel stops the reading at the next track.
         *
         * @throws java.io.FileNotFoundException when the file is absent
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException before any state change, so state stays
            // LOADING in that case.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();

                // A wrong magic sets ERROR and returns normally, so callers must check state after
                // load; a file shorter than four bytes throws EOFException instead.
                if (in.readInt() != MAGIC) {
                    state = LoadState.ERROR;
                    return;
                }
                id = readString(in);
                title = readString(in);
                description = readString(in);
                imagePath = readString(in);
                author = readString(in);
                category = readString(in);

                for (int count = in.readInt(); count > 0; count--) {
                    // Checked before each track, so a cancel keeps the tracks read so far and
                    // state stays CANCELLED, never DONE; a count of zero or less reads no tracks
                    // and ends DONE.
                    if (isCancelled())
                        return;
                    // Java evaluates arguments left to right, so the four strings are taken in the
                    // order write puts them: file, title, description, type.
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                state = LoadState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            writeString(out, id);
            writeString(out, title);
            writeString(out, description);
            writeString(out, imagePath);
            writeString(out, author);
            writeString(out, category);

            out.writeInt(tracks.size());
            for (Track track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        // Strings may be null, so each is written behind a flag.
        private static void writeString(DataOutputStream out, String s) throws IOException {
            // Each string is a boolean flag then, when true, writeUTF's modified UTF-8, which
            // throws UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
            out.writeBoolean(s != null);
            if (s != null)
                out.writeUTF(s);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a playlist from an id, a title, the four text fields and the tracks of string arrays.
     */
    public static class PlaylistBuilder {

        public enum ExpandState { PENDING, EXPANDING, DONE }

        /**
         * Volatile so the main thread sees EXPANDING and DONE as the worker thread sets them.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String imagePath;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        // Set from the main thread while addTracks runs on the worker thread.
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds one track per index of the arrays, which have one length. A cancel stops it
         * between tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.EXPANDING;
            // Lengths come from files: a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException, and entries of a longer one past files.length are
            // ignored.
            for (int i = 0; i < files.length; i++) {
                // A cancel returns with state still EXPANDING, so DONE means every track was
                // added; tracks added before the cancel stay in the builder.
                if (cancelled)
                    return this;
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            state = ExpandState.DONE;
            return this;
        }

        public Playlist build() {
            // Passes the builder's own track list, not a copy, to the new playlist.
            return new Playlist(id, title, description, imagePath, author, category, tracks);
        }
    }
}
