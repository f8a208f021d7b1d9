/*
 * Keeps a map of cached audio items for the current cache file and drives separate services that
 * download items, save the map, load it and update the map of another file. Four inner receivers,
 * registered in onCreate, listen to local broadcasts from those services. Each receiver compares
 * the broadcast's filename or key with the service's state (savingFilename, loadingFilename,
 * currentFilename, pendingDownloads) to decide whether to act, and then passes the outcome on as
 * its own AudioCache broadcast. A static table from filename to map lets a map that another
 * component loads or saves be found and swapped in as cacheMap. Status changes and loads stamp
 * lastChangeTime and successful saves stamp lastSaveTime, and saveIfPending compares the two when
 * the last download finishes and on destroy.
 */
package com.galribex.fullquranmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that implements AudioCache. The public query and setter methods act on whatever map
 * cacheMap points to at the moment of the call, so their answers change when switchToFile or
 * mergeAndDelete replaces it, and they fall back to empty results once onDestroy has cleared it.
 */
public class AudioCacheService
        extends Service
        implements AudioCache
{
    /**
     * Static, so it outlives any one service instance. It is null until registerCache first runs,
     * and getCache returns null until then. The concurrent map tolerates access from threads other
     * than the main one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map for currentFilename. onCreate creates it if needed, switchToFile and mergeAndDelete
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * An empty string means no file has been chosen yet. SAVE_CACHE and LOAD_CACHE use it when
     * their intent has no filename, and enqueueDownload sends it with each download so that
     * results can be matched back to this file.
     */
    String currentFilename = "";
    /**
     * Names the save in flight. startSave drops a second request for the same name, and the saver
     * receiver ignores results for any other name. It is null until onCreate sets it to an empty
     * string, and it goes back to empty when the save ends.
     */
    private String savingFilename;
    /**
     * Names the load in flight. startLoad drops a repeat request for it, and the loader receiver
     * only reports a cancel or error for this name.
     */
    private String loadingFilename;
    /**
     * A load that waits for the running save to end. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCache.StatusListener listener;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by enqueueDownload that have not yet finished. It never goes below
     * zero because finishDownload clamps it.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress. The set is created on first add and reset to null when its
     * last key is removed, so every reader checks it for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles the three outcomes of a save. Results for a filename other than savingFilename are
     * ignored, so a late result from an earlier save cannot clear the state of the save now
     * running. Every outcome ends the save and starts any waiting load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                if ((filename == null) || (!filename.equals(AudioCacheService.this.savingFilename))) {
                    return;
                }
                // Only a successful save moves lastSaveTime, to when the save started, so changes
                // made while it ran still count. After CANCELLED or ERROR the cache still counts as
                // changed and will be saved again.
                lastSaveTime = saveStartTime;
                // Passes the success on under the AudioCache action, with the same filename, for
                // listeners of this service.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Clearing the name lets the next save of the same file proceed, because startSave
                // drops any name equal to savingFilename.
                savingFilename = "";
                if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    startLoad(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                if ((filename == null) || (!filename.equals(AudioCacheService.this.savingFilename))) {
                    return;
                }
                // Relays the cancel but leaves lastSaveTime unchanged, so hasPendingSave stays
                // true and the next saveIfPending tries again.
                broadcastCancelled(filename);
                savingFilename = "";
                if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    startLoad(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                if ((filename == null) || (!filename.equals(AudioCacheService.this.savingFilename))) {
                    return;
                }
                // The error broadcast carries an empty FILE extra, so listeners cannot tell which
                // file failed to save.
                broadcastError();
                savingFilename = "";
                if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                {
                    startLoad(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds. Loads flagged MERGE_AND_DELETE fold another file's
     * cache into the current one. Plain loads replace the current map with the one just loaded.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                if (filename != null)
                {
                    // An empty filename cannot match any file, so the broadcast is dropped.
                    if (filename.length() <= 0) {
                        return;
                    }
                    if (intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeAndDelete returns false for the current file or for a file with no
                        // registered map. Nothing is then stamped or broadcast.
                        if (!mergeAndDelete(filename)) {
                            return;
                        }
                        // Stamping the change time makes hasPendingSave true, so the merged
                        // content is written out by the next saveIfPending.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    else
                    {
                        // A plain load is applied only if it is for the current file. Results for
                        // any other file are dropped, but end that file's load.
                        if (!filename.equals(AudioCacheService.this.currentFilename))
                        {
                            if (filename.equals(loadingFilename)) {
                                loadingFilename = "";
                            }
                            return;
                        }
                        // loadingFilename still equals filename at this point. If no map is
                        // registered, switchToFile calls startLoad, which returns at once on the
                        // duplicate check, so no second load starts. The name is cleared only
                        // afterwards, below.
                        switchToFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the load in flight is relayed. Cancels of merge loads or stale
                // loads are dropped.
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                // When a merge source file is missing, the filename is recorded in preferences so
                // that isMarkedNotFound reports it later. Nothing is broadcast and loadingFilename
                // is left alone.
                if (intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // A missing file for the load in flight is reported as a generic error with no
                    // file named.
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only an error for the load in
                // flight is relayed.
                if (!intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, keyed by KEY. sendSetDownloaded starts that service
     * when a download finishes for a cache file that is not the current one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                String path = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.PATH");
                // The autoplay intent is sent before any bookkeeping. A CanceledException is
                // swallowed so that a dead intent does not stop the broadcast and counter update
                // below.
                if (intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                // Only a key still tracked in pendingDownloads lowers the download counter, so a
                // key that was already finished elsewhere is not counted twice. DOWNLOADED is
                // broadcast in either case.
                if (isPendingDownload(key))
                {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                }
                else
                {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                // A cancel or error from the updater ends the tracked download without any
                // broadcast.
                if (isPendingDownload(key))
                {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
            else if ("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (isPendingDownload(key))
                {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrent is true when the download was started for the file
     * that is current now. A result changes cacheMap only when it is for the current file or the
     * current map already holds the key.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = true;
            }

            if ("com.galribex.fullquranmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                // Adds the key to pendingDownloads without raising activeDownloads, because
                // enqueueDownload has already counted downloads it started itself. Adding a key
                // that is already in the set leaves it unchanged.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    AudioCacheService.this.addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.galribex.fullquranmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // When the download is not for the current file but the current map also holds
                    // the key, both this block and the updater call below run, so both maps are
                    // marked.
                    if ((isCurrent) || (AudioCacheService.this.cacheMap.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY", false)) {
                            // The autoplay intent is sent as soon as the file is in place, and a
                            // cancelled intent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This is computed before removePendingDownload, which would make
                        // isPendingDownload false. For the current file finishDownload runs even
                        // when the key was not tracked, and the counter is clamped at zero.
                        boolean shouldFinish = (isCurrent) || (AudioCacheService.this.isPendingDownload(fromUri));
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (shouldFinish) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // The other file's map is not loaded here. The record is handed to
                    // AudioCacheUpdater instead, and that service reports back through the updater
                    // receiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.TO_PATH");
                        AudioCacheService.this.sendSetDownloaded(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.galribex.fullquranmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Missing extras default to zero, which draws an empty bar.
                    long progressBytes = intent.getLongExtra("com.galribex.fullquranmp3offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.galribex.fullquranmp3offline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.TO_PATH");
                    // Only the last path segment is shown as the notification text.
                    String fileName = toPath != null ? AudioCacheService.baseName(toPath) : "";

                    // The shared builder keeps its title and flags, and only the text and progress
                    // change per update. The byte counts are narrowed to int for setProgress.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the same id as startForeground in enqueueDownload updates the
                    // foreground notification rather than adding another.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.galribex.fullquranmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // A cancel only sets the status. No AudioCache broadcast is sent for it.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if ((isCurrent) || (AudioCacheService.this.isPendingDownload(fromUri))) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.galribex.fullquranmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A downloader message is relayed in the FILE extra, whereas
                    // broadcastErrorMessage puts its message in ERROR_MESSAGE.
                    String errorMessage = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // As with a cancel, the counter is lowered only for the current file or for a
                    // tracked key.
                    if ((isCurrent) || (AudioCacheService.this.isPendingDownload(fromUri))) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Sets up broadcasting, the notification channel and the map, then registers each receiver
     * once. Each receiver field is null-checked so a receiver is never registered twice, and
     * onDestroy unregisters them and sets them back to null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification channels exist from API 26 onward. The channel id must match the one the
        // builder in getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance: no sound for download progress.
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Hidden on a secure lock screen.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Progress notifications show no badge, light or vibration.
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The map is also replaced when it is the shared EMPTY instance, which is compared by
        // identity, so this service never writes into that shared map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Every status change then goes through statusListener, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galribex.fullquranmp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galribex.fullquranmp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galribex.fullquranmp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from an empty string rather than null means the first startSave call
                // finds no name in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches start requests by action. START only makes sure the service is running. SET_ITEM
     * is accepted and does nothing, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.galribex.fullquranmp3offline.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.galribex.fullquranmp3offline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is later than
            // lastSaveTime. For example, a change at 100 after a save that started at 90 saves
            // again, while a save that started at 110 makes the request a no-op.
            if (intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.ONLY_IF_CHANGED", false))
            {
                if (hasPendingSave()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if (action.equals("com.galribex.fullquranmp3offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // startLoad ignores an empty name, so a request with no filename and no current file
            // does nothing.
            startLoad(filename);
        }
        else if (!action.equals("com.galribex.fullquranmp3offline.AudioCache.action.SET_ITEM"))
        {
            if (action.equals("com.galribex.fullquranmp3offline.AudioCache.action.DOWNLOAD"))
            {
                String key = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                // OVERWRITE only decides whether an existing file is reused. The downloader itself
                // is always told not to overwrite.
                boolean overwrite = intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY_INTENT");
                enqueueDownload(key, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("com.galribex.fullquranmp3offline.AudioCache.action.DELETE"))
            {
                String key = intent.getStringExtra("com.galribex.fullquranmp3offline.extra.FROM_URI");
                delete(key);
            }
        }
        // Not sticky: after the process is killed, the system does not recreate the service unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves only the current file's map. startSave ignores an empty name or a null map, so nothing
     * happens before a file is chosen or after cacheMap is cleared.
     */
    private void saveIfPending()
    {
        if (hasPendingSave())
        {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Saves without checking for changes.
     */
    final void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, so the map can be
     * fetched by name through getCache. The save runs as a foreground-service start, which from
     * API 26 requires the started service to call startForeground.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if ((filename == null) || (filename.length() <= 0) || (map == null)) {
            return;
        }
        // A second request for the file already being saved is dropped, not queued.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        saveIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded at the start, so that a change made during the save still counts as pending
        // after SAVED sets lastSaveTime to this value.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Starts AudioCacheLoader for the file and records it as the load in flight. A repeat request
     * for the same file is dropped, and the pending load is cleared if it was this file.
     */
    final void startLoad(String filename)
    {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Adds or replaces the map stored for a filename. A null map removes the entry, and an empty
     * or null filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a file never registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Makes filename current. With no registered map it starts from a new empty map and requests a
     * load. The loaded result comes back through the loader receiver, which calls this method
     * again with merge true. With a registered map it takes that map, hooks this service's
     * listeners to it and, when merge is set, calls merge on it with the map that was current.
     */
    final void switchToFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if ((merge) && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name changes only after cacheMap has been swapped, so the two never disagree once
        // this method returns.
        currentFilename = filename;
    }

    /**
     * True when a status change or load happened after the start of the last successful save.
     */
    private boolean hasPendingSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Both timestamps start at zero, so the first change after creation makes a save pending.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Lazily creates the set. ArraySet keeps small sets compact.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key)
    {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * A download with no overwrite and no autoplay.
     */
    public final boolean download(String key)
    {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Built once and reused for the start notification and every progress update. setOnlyAlertOnce
     * keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already downloading, when its file is already on disk, or when
     * a new download was started. Returns false with no map, with an empty key or when storage is
     * unavailable. Only the last case raises the counter and tracks the key.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(key)) {
            return true;
        }
        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        // The downloaded flag alone is not enough, because the file must also still exist. If it
        // is gone, the code falls through and downloads it again.
        if ((!overwrite) && (cacheMap.isDownloaded(key))) {
            String path = cacheMap != null ? cacheMap.getPath(key) : "";
            if (new File(path).exists())
            {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // Checked before entering the foreground, so a failed call leaves the counter untouched.
        if (!Storage.isAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Only a download that is started raises this counter and enters the foreground.
        // finishDownload lowers it and leaves the foreground once it reaches zero.
        activeDownloads += 1;
        // Called for every download. Using the same id each time updates one notification rather
        // than adding more.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        String directory = cacheMap != null ? cacheMap.getDirectory() : "";
        // mkdirs returns false when the directory already exists, so its result is not checked.
        new File(directory).mkdirs();
        String fileName = cacheMap != null ? cacheMap.newFileName(key) : "";
        if (cacheMap != null) {
            cacheMap.setFileName(key, fileName);
        }
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.FROM_URI", key);
        String path = cacheMap != null ? cacheMap.getPath(key) : "";
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.TO_PATH", path);
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY", autoplay);
        // Ties the download to the file that is current now. If another file becomes current
        // before the download ends, the receiver treats the result as non-current and passes it to
        // AudioCacheUpdater.
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite, whatever the caller asked. The caller's
        // flag has already been used above.
        downloadIntent.putExtra("com.galribex.fullquranmp3offline.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A text/html response is refused, so an error page is not stored as audio.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.galribex.fullquranmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        addPendingDownload(key);
        return true;
    }

    /**
     * Returns true whenever the key is marked downloaded and has a non-empty path, even though the
     * file is deleted later and that deletion may fail. If the file is already gone, only the flag
     * and status are reset, and no DELETED broadcast is sent.
     */
    public final boolean delete(final String key)
    {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        if (!Storage.isAvailable()) {
            return false;
        }
        if (cacheMap != null)
        {
            if (cacheMap.isDownloaded(key))
            {
                final String path = cacheMap != null ? cacheMap.getPath(key) : "";
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists())
                    {
                        // The map is kept here, as onDestroy may clear the field before the task
                        // ends.
                        final AudioCacheMap map = cacheMap;
                        // The outcome arrives in the callback. Success clears the flag, sets READY
                        // and broadcasts DELETED with the path. Failure broadcasts an error
                        // message that names the path.
                        new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(key,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the current map and returns the empty item once cacheMap is null.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key)
    {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getPath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Holds a single external listener. A new call replaces the old one, and null removes it.
     */
    public final void setStatusListener(AudioCache.StatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * Unregisters the receivers first, so no late broadcast acts on state that is being torn down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because startSave returns at once on a null
        // map.
        saveIfPending();
        if (cacheMap != null)
        {
            // The map may still be held in the static table, so the listeners are detached to stop
            // it calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the platform to call onRebind when a client binds again.
        return true;
    }

    /**
     * Tells listeners a file is in place, with its source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra. Listeners get only the fact that an error happened.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the message in ERROR_MESSAGE and the affected item in FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Given to each map this service uses, so that deletions the map performs are reported with
     * the same broadcasts as delete.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every status change stamps lastChangeTime, which is what makes hasPendingSave true. It then
     * broadcasts STATUS_CHANGE with the enum name and key, and forwards the change to the external
     * listener if one is set.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.galribex.fullquranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.galribex.fullquranmp3offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Writes a flag under the key "notfound_" plus the filename in the private preferences file.
     * apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag that markNotFound writes, and returns false for an empty name or an unset
     * key. The filename must not be null.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    // Takes over a cache loaded from another file as the current cache, then deletes that file.
    private boolean mergeAndDelete(String filename)    {
        // Merging the current file into itself is refused, as is a file with no loaded map.
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(currentFilename))) {
            return false;
        }

        AudioCacheMap map = getCache(filename);
        if (map == null) {
            return false;
        }

        if (map != null)
        {
            // The source map becomes current, with this service's listeners attached and the old
            // current entries merged into it.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if ((map != cacheMap) && (cacheMap != null)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
            // Registering the map under the current name moves the other file's entries into the
            // current file. The next save writes them there.
            registerCache(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory. The old
        // file is deleted, and the outcome is ignored.
        File file = getFileStreamPath(filename);
        final String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
            new DeleteFileTask(new DeleteFileTask.Callback()
            {
                @Override
                public void onDeleted(boolean success) {}
            }).execute(absolutePath);
        }
        // Marked so that isMarkedNotFound reports the file as gone from now on.
        markNotFound(this, filename);
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null) {
                return true;
            }
            // Dropping the entry stops getCache from returning the map under its old name.
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Starts AudioCacheUpdater for a cache file other than the current one. It does nothing if the
     * file name, key or path is empty. All extras of the downloader broadcast are copied,
     * including AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED result can still start
     * playback. The three explicit extras then override any copied ones.
     */
    private void sendSetDownloaded(String audioCacheFilename, String key, String path, Intent sourceIntent)
    {
        if ((audioCacheFilename == null) || (audioCacheFilename.isEmpty())) {
            return;
        }
        if ((key == null) || (key.isEmpty())) {
            return;
        }
        if ((path == null) || (path.isEmpty())) {
            return;
        }
        Intent updateIntent = new Intent("com.galribex.fullquranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            updateIntent.putExtras(sourceIntent.getExtras());
        }
        updateIntent.putExtra("com.galribex.fullquranmp3offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.galribex.fullquranmp3offline.extra.KEY", key);
        updateIntent.putExtra("com.galribex.fullquranmp3offline.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Returns the part after the last separator. A backslash is looked for only when the path has
     * no forward slash. For example, "/a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and
     * "z.mp3" is returned unchanged.
     */
    private static String baseName(String path)
    {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * Removing a key that is not in the set is harmless. An emptied set is reset to null.
     */
    private void removePendingDownload(String key)
    {
        if (pendingDownloads == null) {
            return;
        }
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * Ends one download. With two running, the counter goes from 2 to 1 and the service stays in
     * the foreground. When it goes from 1 to 0, any pending changes are saved and
     * stopForeground(true) also removes the progress notification.
     */
    private void finishDownload()
    {
        activeDownloads -= 1;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfPending();
            stopForeground(true);
        }
    }
}
