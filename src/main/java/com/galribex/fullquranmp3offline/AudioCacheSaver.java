/*
 * Persists the map that AudioCacheService has registered under a filename. onStartCommand enters
 * the foreground before the IntentService queues the intent, onHandleIntent looks the map up, save
 * writes it to a temporary file and renames it into place, and the outcome goes out as a local
 * broadcast. AudioCacheUpdater reuses the constructor, destroyed flag, save and broadcast.
 */
package com.galribex.fullquranmp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME to the app's private file of that name, off the
 * main thread and in the foreground, and answers with SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.galribex.fullquranmp3offline.extra.FILENAME";

    /**
     * Set on the main thread by onDestroy and read by save on the worker thread; package-private
     * so AudioCacheUpdater shares it.
     */
    volatile boolean destroyed;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // No registered map means there is nothing to write, so it is reported as ERROR without
        // touching any file.
        String result = map != null ? save(filename, map) : "ERROR";
        broadcast(new Intent("com.galribex.fullquranmp3offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
        // Leaves the foreground after each intent; true also removes the notification.
        stopForeground(true);
    }

    /**
     * Writes map beside the private file filename, then puts it in the file's place unless this
     * service was destroyed meanwhile.
     *
     * @return "SAVED", "CANCELLED" or "ERROR"
     */
    String save(String filename, AudioCacheMap map) {
        // Writing to filename.tmp first means a failed or cancelled write never leaves a truncated
        // file under the real name; the old file stays until the rename.
        File temp = getFileStreamPath(filename + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        } catch (IOException e) {
            temp.delete();
            return "ERROR";
        }
        // Checked only after writing, so a destroy during the write still lets it finish, then
        // throws the result away.
        if (destroyed) {
            temp.delete();
            return "CANCELLED";
        }
        return temp.renameTo(getFileStreamPath(filename)) ? "SAVED" : "ERROR";
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
