/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents; CANCEL is intercepted in onStartCommand on the main thread so it can flag the
 * loader or builder of a job that is already running. A loaded or expanded playlist is published
 * through a static reference instead of an extra, and EXPAND and SAVE both read that reference, so
 * a playlist must be set first, by a LOAD or setPlaylist. Every status change is also written to
 * shared preferences, where getStatus and its helpers read it.
 */
package com.galribex.fullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75494_PlaylistManager extends IntentService {

    // Extras are keyed without the "Audio75494." part of the action prefix.
    private static final String EXTRA_PREFIX = "com.galribex.fullquranmp3offline.PlaylistManager.";

    // ACTIONS ACCEPTED IN INTENTS
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * The action strings are built from getActionPrefix(), so callers and receivers must use that
     * prefix, which includes "Audio75494." unlike EXTRA_PREFIX.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // BROADCAST BACK TO CALLER
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Status is kept in this preferences file under the STATUS key, stored as a PlaylistStatus
     * name.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.galribex.fullquranmp3offline.Audio75494.PlaylistManager";
    private static final String SHARED_PREFS_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms. LOAD uses it as the maximum age when the intent carries
     * no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 60L * 60L * 24L * 1000L;


    // Passed to the IntentService in the Intent.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; // filename to save, or error occurred loading

    /**
     * A long; zero or negative turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These four extras carry string-array resource ids and default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // BROADCAST EXTRAS
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries status.name() at the moment the broadcast is built.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static String getActionPrefix() {
        return "com.galribex.fullquranmp3offline.Audio75494.PlaylistManager.";
    }

    // Last loaded or expanded playlist, shared with other components.
    private static Playlist playlist;
    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and never reset here, so later LOAD and EXPAND intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    // When cancelling, stop and cleanup.
    private volatile Playlist.PlaylistFile loader;
    /**
     * Both job objects are held in volatile fields so that onStartCommand and onDestroy can cancel
     * them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * The name given to super names the worker thread.
     */
    public Audio75494_PlaylistManager() {
        super("Audio75494_PlaylistManager");
    }

    /**
     * Static method to give access to the playlist previously loaded. Just a link
     * to an existing playlist, not a copy of the data.
     */
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Returns null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because every broadcast sent from onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Service no longer is available. Cleanup. If component sent cancel
     * intent this would have already been done.
     */
    @Override
    public void onDestroy() {
        // If cancelled, should have already handled everything.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.state == Playlist.PlaylistFile.LoadState.LOADING
                || loader.state == Playlist.PlaylistFile.LoadState.SAVING))
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

        // The loader above is left alone while status is SAVING. The builder is cancelled only
        // while PENDING or EXPANDING; a finished or already cancelled builder is not touched.
        if (builder != null
                && (builder.state == Playlist.PlaylistBuilder.ExpandState.PENDING
                || builder.state == Playlist.PlaylistBuilder.ExpandState.EXPANDING))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Overridden to handle CANCEL action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the running job. The intent is still passed to super, so it is
        // also queued and reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                Playlist.PlaylistFile lcopy = loader; // Avoid threading issues
                // The local copy keeps the null check and the write on the same object even if the
                // worker thread replaces loader in between.
                if (lcopy != null)
                    lcopy.state = Playlist.PlaylistFile.LoadState.CANCELLED;

                Playlist.PlaylistBuilder bcopy = builder;
                if (bcopy != null)
                    bcopy.cancel();

                // stopSelf() without a start id stops the whole service; onDestroy then runs its
                // own cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time, so load, expand and save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent set 0 here; the one-day default applies only when
                // the extra is missing.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                Playlist p = null;
                // A null or empty filename sets ERROR_LOADING and sends an error broadcast without
                // touching any file.
                if (filename != null && !"".equals(filename))
                    p = loadPlaylist(filename, max_age_millisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so cancellation overrides whatever status it
                // set. builder may still be the one left from an earlier EXPAND.
                if (cancelled
                        || loader != null && loader.isCancelled()
                        || builder != null && builder.isCancelled()) {
                    // Loader or builder were cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Otherwise p is null if the playlist could not be loaded; the status was set above.
                if (p == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Link to the newly loaded playlist instead of passing it as an extra.
                        setPlaylist(p);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        // Sent after setPlaylist, so a receiver handling PLAYLIST_LOADED can fetch
                        // the playlist with getPlaylist(); only its id travels in the intent.
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static reference once, so a concurrent setPlaylist cannot swap the
                // source playlist midway through expansion.
                Playlist playlist_copy = playlist;
                String playlist_id;
                Playlist expanded = null;

                boolean save_after_expanding = false;
                String filename = "";

                if (playlist_copy != null) {
                    playlist_id = playlist_copy.id;

                    // Resource id 0 is invalid, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test. If the save flag is set, savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before building, so a CANCEL that arrived earlier skips the resource
                    // reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist_copy.id);
                        return;
                    } else if (playlist_copy != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before addTracks runs, so a CANCEL during
                            // expansion reaches this builder.
                            builder = new Playlist.PlaylistBuilder(playlist_copy.id, playlist_copy.title);

                            if (builder != null) {
                                final String[] track_files = res.getStringArray(files_res_id);
                                final String[] track_titles = res.getStringArray(titles_res_id);
                                final String[] track_descriptions = res.getStringArray(description_res_id);
                                final String[] track_types = res.getStringArray(track_types_res_id);

                                builder.description = playlist_copy.description;
                                builder.imagePath = playlist_copy.imagePath;
                                builder.author = playlist_copy.author;
                                builder.category = playlist_copy.category;

                                expanded = builder.addTracks(track_files, track_titles, track_descriptions, track_types).build();
                            }
                        }
                    }
                } else {
                    // No current playlist: the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // A builder cancelled during build() wins over any result it returned.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist_id);
                    return;
                }

                // expanded is also null when getResources() returned null, which leads to
                // ERROR_EXPANDING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears about the expanded playlist before the static reference
                    // is replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Link to the newly expanded playlist instead of passing it as an extra.
                        setPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs within this same intent, so status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlist_id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static reference holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist p = playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;// Handled in onStartCommand
            }
        }
    }

    /**
     * @return The loaded playlist, or null if it could not be loaded, was cancelled or is stale.
     * @param filename The name of the file to open using the context.
     * @param	max_age_millisecs	How fresh a playlist must be to be used. If positive, a playlist
     * 	older than this, or with a modification time in the future, is considered stale.
     * 	Zero or negative values disable the check.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist_maybe = null;

        // Replaces the field so that CANCEL can reach the loader now in use.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // now is taken before load(), so time spent reading does not count toward the age.
                // With a one-day maximum, a file modified 25 hours earlier has age 90,000,000 >
                // 86,400,000 and is STALE. A modification time after now gives a negative age,
                // which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.LoadState.ERROR)
                    playlist_maybe = null;
                else {
                    long modified_millisecs = loader.lastModified;
                    long age_millisecs = now - modified_millisecs;

                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // FRESH is stored before AudioService is notified of the new playlist.
                        playlist_maybe = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist_maybe);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException subclass, so it must be caught first to
                // report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist_maybe;
    }

    /**
     * Save the given playlist to a private file in the current context.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy can see its SAVING state.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    DataOutputStream out = null;
                    loader.state = Playlist.PlaylistFile.LoadState.SAVING;

                    try {
                        // MODE_PRIVATE creates or overwrites an app-private file. The buffer
                        // batches the many small writes from write().
                        out = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename, Context.MODE_PRIVATE)));

                        loader.write(out);
                        loader.state = Playlist.PlaylistFile.LoadState.DONE;
                    } catch (IOException ioe) {
                        loader.state = Playlist.PlaylistFile.LoadState.ERROR;
                        // Rethrown after marking ERROR, so the outer catch is reached and success
                        // stays false.
                        throw ioe;
                    } finally {
                        // The nested finally closes the stream even if flush throws. Any exception
                        // from flush or close also reaches the outer catch, leaving success false
                        // even when state is already DONE.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only after the stream has been written, flushed and closed without
                    // an exception.
                    success = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, then the value is persisted with commit(), which writes
        // synchronously. Readers in other components therefore see the new value as soon as
        // setStatus returns.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieve the playlist's status.
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works without a running service
        // instance. It also returns the last status stored even after the service has stopped.
        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null
                && sp.contains(SHARED_PREFS_KEY_PLAYLIST_STATUS)) {
            return PlaylistStatus.valueOf(
                    sp.getString(SHARED_PREFS_KEY_PLAYLIST_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        // UNKNOWN is returned when no status has ever been stored.
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the persisted status once and compares it with the listed states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return An intent that starts this service to load a playlist from a file,
     * without a maximum age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // An explicit intent for this service class with the LOAD action and no data URI.
        Intent intent = new Intent(
                ACTION_LOAD,
                null, // uri
                context,
                Audio75494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, overriding the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status, so receivers can tell a cancellation from a failure. The
     * filename and playlist id are added only when they are non-null.
     */
    private void sendError(final String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(broadcast);
    }
}
