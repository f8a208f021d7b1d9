/*
 * Holds in one volatile static the playlist last handed to either hook, so the latest call wins
 * whether it came from a load or an expansion.
 */
package com.galribex.fullquranmp3offline;

/**
 * Stand-in for the app's player, which is not in this code: only the two hooks that
 * Audio75494_PlaylistManager calls. Each keeps the playlist handed in as the one the player would
 * use.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
