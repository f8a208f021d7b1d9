/*
 * Runs one HTTP download per intent on the IntentService worker: it broadcasts DOWNLOADING,
 * rejects error responses and unwanted content types, streams the body into a .part file with
 * throttled PROGRESS broadcasts, renames that over TO_PATH, then broadcasts DOWNLOADED. Any
 * IOException deletes the partial file and becomes ERROR carrying the exception text; onDestroy
 * turns the next read into CANCELLED.
 */
package com.galribex.fullquranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one file at a time, for AudioCacheService. Every
 * broadcast carries the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.galribex.fullquranmp3offline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.galribex.fullquranmp3offline.extra.";
    // Progress is broadcast at most this often.
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Set by onDestroy on the main thread and polled between reads on the worker thread.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Written beside the target and renamed once whole, so no partial file stands at TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        broadcast(reply("DOWNLOADING", intent));
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // getResponseCode sends the request; codes of 400 and up become an IOException and so
            // an ERROR broadcast, and anything lower is read as the file.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html before
            // the lookup, so the list must hold lowercase types without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast; after that at
            // most one goes out per 500 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before each chunk is written, so a cancel stops within one buffer;
                    // the return skips the rename and DOWNLOADED but still reaches finally.
                    if (destroyed) {
                        part.delete();
                        broadcast(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        broadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            // renameTo reports failure only by returning false, so it is turned into an
            // IOException to share the error path below.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            part.delete();
            broadcast(reply("ERROR", intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String broadcast, Intent intent) {
        // putExtras copies every extra of the request, so each reply carries FROM_URI, TO_PATH and
        // whatever else the caller added.
        return new Intent(BROADCAST_PREFIX + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
