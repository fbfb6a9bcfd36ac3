package com.meldelia.goma;

/**
 * The part of the app's audio playback service that PlaylistManager calls: it is told
 * of each playlist that is loaded or expanded and keeps the latest one for playback.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
