/*
 * Reads the external storage state afresh on each call; only MEDIA_MOUNTED counts, so storage
 * mounted read-only gives false.
 */
package com.galribex.fullquranmp3offline;

import android.os.Environment;

public class Storage {

    /**
     * @return true when external storage, where the audio cache lives, is mounted
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
