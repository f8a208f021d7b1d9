/*
 * Exercises the playlist manager service's EXPAND, SAVE, LOAD and CANCEL actions through Host.
 * Each test sets the shared static playlist, starts an explicit intent, waits for a named
 * broadcast, then checks its extras, the static playlist, AudioService.playlist and files in the
 * app's private storage. Because find returns the first match, tests clear host.broadcasts before
 * waiting again for a broadcast name that may already have been sent. The After method destroys
 * the services and unregisters the receiver, so nothing carries over between tests.
 */
package com.galribex.fullquranmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Includes the package, unlike BROADCAST, which omits it because Host.find and Host.all
     * prepend PACKAGE themselves.
     */
    private static final String ACTION = "com.galribex.fullquranmp3offline.Audio75494.PlaylistManager.action.";
    /**
     * Unlike ACTION it has no Audio75494 segment; extra keys must match this prefix exactly.
     */
    private static final String EXTRA = "com.galribex.fullquranmp3offline.PlaylistManager.extra.";
    private static final String BROADCAST = "Audio75494.PlaylistManager.broadcast.";

    /**
     * JUnit makes a new instance per test method, so each test gets its own Host and receiver.
     */
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Builds a one-track playlist from four parallel arrays of length one, with the optional
     * fields set on the builder before build.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title " + id);
        builder.description = "Description";
        builder.author = "Author";
        builder.category = "Category";
        return builder.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"audio/mpeg"}).build();
    }

    /**
     * Serializes through PlaylistFile so that two playlists can be compared byte for byte.
     */
    private static byte[] bytes(Playlist playlist) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private Intent intent(String action) {
        // The explicit component lets Host.start find the service class by name.
        return new Intent(ACTION + action, null, host.app, Audio75494_PlaylistManager.class);
    }

    /**
     * Fails with the broadcast name as the message if it does not arrive within Host's ten-second
     * wait.
     */
    private Intent run(Intent intent, String broadcast) {
        host.start(intent);
        assertTrue(broadcast, host.runUntil(() -> host.received(BROADCAST + broadcast)));
        return host.find(BROADCAST + broadcast);
    }

    private PlaylistStatus status() {
        return Audio75494_PlaylistManager.getStatus(host.app);
    }

    private Intent expand() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandAddsTheTrackListAndSaves() {
        Playlist linked = playlist("quran");
        Audio75494_PlaylistManager.setPlaylist(linked);

        // Expansion is reported before the save it triggers, so the saved broadcast is awaited
        // separately below.
        Intent expanded = run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "quran.playlist"),
                "PLAYLIST_EXPANDED");

        assertEquals("quran", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio75494_PlaylistManager.getPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, playlist.tracks.size());
        // Index 2 requires the resource array to hold at least three files.
        assertEquals(files[2], playlist.tracks.get(2).file);
        assertEquals("Author", playlist.author);
        assertSame(playlist, AudioService.playlist);
        assertTrue(host.runUntil(() -> host.received(BROADCAST + "PLAYLIST_SAVED")));
        assertTrue(host.app.getFileStreamPath("quran.playlist").exists());
    }

    @Test
    public void expandWithoutALinkedPlaylistFails() {
        // With no playlist set, expansion has nothing to add tracks to and must report an error.
        Audio75494_PlaylistManager.setPlaylist(null);

        Intent error = run(expand(), "ERROR");

        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws IOException {
        Playlist saved = playlist("saved");
        Audio75494_PlaylistManager.setPlaylist(saved);
        assertEquals("saved.playlist",
                run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so the loaded playlist cannot be the same object that was saved.
        Audio75494_PlaylistManager.setPlaylist(null);

        Intent loaded = run(Audio75494_PlaylistManager.createLoadIntent(host.app, "saved.playlist"), "PLAYLIST_LOADED");

        assertEquals("saved.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(bytes(saved), bytes(Audio75494_PlaylistManager.getPlaylist()));
        assertSame(Audio75494_PlaylistManager.getPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void saveWithoutAFileNameFails() {
        Audio75494_PlaylistManager.setPlaylist(playlist("p"));

        // An empty file name must fail the save with ERROR_SAVING.
        Intent error = run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""), "ERROR");

        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        // The saving state must be cleared after the failure, not left set.
        assertFalse(Audio75494_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void loadReportsMissingStaleAndForeignFiles() throws IOException {
        Intent missing = run(Audio75494_PlaylistManager.createLoadIntent(host.app, "missing.playlist"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio75494_PlaylistManager.setPlaylist(playlist("old"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"), "PLAYLIST_SAVED");
        File old = host.app.getFileStreamPath("old.playlist");
        // Backdates the file by 60,000 ms; with a maximum age of 1,000 ms the load below must
        // report STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 60_000));
        // Cleared so run returns this load's result rather than the earlier NOT_FOUND broadcast.
        host.broadcasts.clear();
        Intent stale = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L),
                "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist ends the load without a status of its own.
        try (FileOutputStream out = host.app.openFileOutput("foreign.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        host.broadcasts.clear();
        Intent foreign = run(Audio75494_PlaylistManager.createLoadIntent(host.app, "foreign.playlist"), "PLAYLIST_NOT_LOADED");
        // The foreign file is reported with the status still LOADING, and the loading flag is left
        // set.
        assertEquals("LOADING", foreign.getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio75494_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio75494_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void cancelledServiceReportsLaterJobsAsCancelled() {
        Audio75494_PlaylistManager.setPlaylist(playlist("p"));
        // Not awaited; the cancel is queued ahead of the load, so the load is already cancelled
        // when it runs.
        host.start(intent("CANCEL"));

        Intent load = run(Audio75494_PlaylistManager.createLoadIntent(host.app, "any.playlist"), "ERROR");
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));

        host.broadcasts.clear();
        // Also not awaited; after the clear, any ERROR counted below can only come from this
        // expansion.
        host.start(expand());
        // Jobs run in turn, so the expansion has ended once the save after it has.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.playlist"), "PLAYLIST_SAVED");
        // Exactly one error: the cancelled expansion, while the later save still succeeds.
        assertEquals(1, host.all(BROADCAST + "ERROR").size());
        assertEquals("CANCELLED_EXPANDING", host.find(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
