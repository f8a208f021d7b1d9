/*
 * A mutable record per audio URI. AudioCacheMap owns and shares these objects, so a field set
 * through one reference is seen by every holder.
 */
package com.galribex.fullquranmp3offline;

/**
 * One entry of an AudioCacheMap: the audio URI it is keyed by and its file in the cache folder.
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String key;
    // Written on the main thread, read by helper services on their own threads.
    public volatile String fileName = "";
    public volatile boolean downloaded;
    public volatile int progress;
    /**
     * New entries start READY, not downloaded, with an empty file name and zero progress.
     */
    public volatile Status status = Status.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item answered for a key that a map doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
