/*
 * Reuses AudioCacheSaver's foreground start, cancellation flag, save and broadcast, replacing only
 * onHandleIntent. A map registered with AudioCacheService is changed in place so memory and file
 * stay in step; otherwise the map is read from disk, or begun empty when the file does not exist
 * yet. The reply always carries KEY.
 */
package com.galribex.fullquranmp3offline;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download done for a cache file other than AudioCacheService's current one: off the main
 * thread and in the foreground, it sets KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the file's, else an empty one) and writes that file back.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String EXTRA_PREFIX = "com.galribex.fullquranmp3offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored; getPath later rebuilds the full path from the map's
            // directory, so PATH is found again only if it sits in that directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            result = save(filename, map);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.galribex.fullquranmp3offline.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "KEY", key);
        // Only a SAVED reply carries the path and the autoplay request; ERROR and CANCELLED
        // replies carry just the key.
        if ("SAVED".equals(result)) {
            reply.putExtra(EXTRA_PREFIX + "PATH", path)
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        broadcast(reply);
        stopForeground(true);
    }
}
