/*
 * Declares what a bound client can ask of the audio cache: queue, delete and look up downloads,
 * and read or set an entry's downloaded flag, progress, status and file path, each addressed by
 * its audio URI key. StatusListener lets the client hear every status change as it happens.
 */
package com.galribex.fullquranmp3offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls. The service's binder hands it out.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    String getPath(String key);

    /**
     * Hands in the listener told of every status change of the current cache.
     */
    void setStatusListener(StatusListener listener);
}
