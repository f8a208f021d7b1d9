/*
 * Loads a saved cache map on a worker thread and publishes it. onHandleIntent reads the named
 * file, registers the map with AudioCacheService unless the service is being destroyed, and always
 * ends with one local broadcast whose action ends in the outcome. The reply echoes the filename
 * and the merge-and-delete flag, so the receiver can tell which request finished. read is static
 * so AudioCacheUpdater can parse a file the same way without starting this service.
 */
package com.galribex.fullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap off the main thread, registers it
 * with AudioCacheService under that name and answers with LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.galribex.fullquranmp3offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.galribex.fullquranmp3offline.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread once the file is read,
     * hence volatile; a map read after destruction is dropped and never registered.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from AudioCacheMap.read when a stored status name is
            // unknown; it is reported the same way as a read failure.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.galribex.fullquranmp3offline.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * @throws FileNotFoundException when the private file filename is absent
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
    }
}
