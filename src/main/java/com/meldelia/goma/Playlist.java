package com.meldelia.goma;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes one in an app file; Builder makes one
 * from parallel arrays of track files, titles, descriptions and types.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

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

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the file has loaded.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        author = file.playlist.author;
        category = file.playlist.category;
        artwork = file.playlist.artwork;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in an app file: a header, the time it was written, the playlist's fields and its
     * tracks. Setting state to CANCELLED from another thread stops a load between tracks.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final String HEADER = "com.meldelia.goma.Playlist";

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a playlist leaves
         * the state FAILED; a cancelled load leaves it CANCELLED; either way no playlist is kept.
         */
        public void load(Context context, String filename) throws IOException {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (state == FileState.PENDING) {
                    state = FileState.RUNNING;
                }
                if (!HEADER.equals(stream.readUTF())) {
                    state = FileState.FAILED;
                    return;
                }
                long written = stream.readLong();
                Playlist loaded = new Playlist(readString(stream), readString(stream));
                loaded.description = readString(stream);
                loaded.author = readString(stream);
                loaded.category = readString(stream);
                loaded.artwork = readString(stream);
                for (int count = stream.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(readString(stream), readString(stream),
                            readString(stream), readString(stream)));
                }
                if (isCancelled()) {
                    return;
                }
                timestamp = written;
                playlist = loaded;
                state = FileState.FINISHED;
            } catch (EOFException | UTFDataFormatException e) {
                state = FileState.FAILED;
            } finally {
                stream.close();
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            stream.writeUTF(HEADER);
            stream.writeLong(timestamp);
            writeString(stream, playlist.id);
            writeString(stream, playlist.title);
            writeString(stream, playlist.description);
            writeString(stream, playlist.author);
            writeString(stream, playlist.category);
            writeString(stream, playlist.artwork);
            stream.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(stream, track.file);
                writeString(stream, track.title);
                writeString(stream, track.description);
                writeString(stream, track.type);
            }
        }

        private static String readString(DataInputStream stream) throws IOException {
            return stream.readBoolean() ? stream.readUTF() : null;
        }

        private static void writeString(DataOutputStream stream, String value) throws IOException {
            stream.writeBoolean(value != null);
            if (value != null) {
                stream.writeUTF(value);
            }
        }
    }

    /**
     * Makes a playlist with the given id and title, the details set on its fields and the tracks
     * added. cancel() from another thread stops build(), which then returns null.
     */
    public static class Builder {
        public enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile BuilderState state = BuilderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per file, with the title, description and type of the same index.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            for (int i = 0; i < tracks.size() && !isCancelled(); i++) {
                playlist.tracks.add(tracks.get(i));
            }
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
