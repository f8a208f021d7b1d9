/*
 * Lets tests drive the app's services by hand: a test calls start with an explicit intent, then
 * runUntil with a condition. runUntil starts any services those services started in turn, through
 * Robolectric's shadow application, and idles the main looper so queued work and local broadcasts
 * get delivered. The receiver adds each matching broadcast to broadcasts, which all, find and
 * received search by action suffix. stop must run after each test so that the next Host starts
 * with no services and only its own receiver.
 */
package com.galribex.fullquranmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part in running the app's services under Robolectric: starts each service that is
 * asked for (handing later intents to the running one), runs the main looper, and keeps every
 * local broadcast. External storage is mounted, as on a device.
 */
class Host {

    /**
     * Ends with a dot, so all and find can prepend it and callers pass only the part after the
     * package.
     */
    static final String PACKAGE = "com.galribex.fullquranmp3offline.";
    /**
     * Paired with every entry of BROADCASTS in the constructor, giving 6 × 15 = 90 actions; a
     * broadcast whose action is not one of them is never recorded.
     */
    private static final String[] SENDERS = {
            "AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater",
            "Audio75494.PlaylistManager"};
    private static final String[] BROADCASTS = {
            "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "FILE_NOT_FOUND",
            "LOADED", "PROGRESS", "SAVED", "STATUS_CHANGE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in delivery order; tests may clear it between steps so that find returns only
     * broadcasts sent afterwards.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by service class name, so there is one controller per class and a second start reuses
     * the created service instead of creating it again.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is recorded before the hook runs, so an override of onBroadcast already
            // finds it in broadcasts.
            broadcasts.add(intent);
            onBroadcast(intent);
        }
    };
    /**
     * Incremented before each startCommand, so ids start at 1 and never repeat within one Host.
     */
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String sender : SENDERS) {
            for (String broadcast : BROADCASTS) {
                filter.addAction(PACKAGE + sender + ".broadcast." + broadcast);
            }
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // this lets broadcasts carrying the default category be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Empty hook for subclasses; it runs on the main looper during idle.
     */
    void onBroadcast(Intent intent) {
    }

    /**
     * Starts the intent's service as Android would, or hands the intent to the one running.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name a component; an intent without one throws NullPointerException
        // here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        // The same intent is set on the controller before onStartCommand, so getIntent-style
        // access in the service sees the latest one.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Starts what the services ask for and delivers their broadcasts until done holds, or ten
     * seconds pass.
     *
     * @return done's last answer
     */
    boolean runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Starting a service may queue further starts, so the queue is drained until it is
            // empty before the looper runs.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            // Runs everything posted to the main looper, including pending local broadcast
            // deliveries to receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                // done is asked again rather than reusing the first answer, so a condition that
                // became true after the first call still counts.
                return done.getAsBoolean();
            }
            try {
                // The pause leaves time for work the services do on other threads before the next
                // check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return every broadcast of that action (without the package prefix), in the order sent
     */
    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if ((PACKAGE + action).equals(broadcast.getAction())) {
                found.add(broadcast);
            }
        }
        return found;
    }

    /**
     * @return the first broadcast of that action (without the package prefix), or null
     */
    Intent find(String action) {
        for (Intent broadcast : broadcasts) {
            if ((PACKAGE + action).equals(broadcast.getAction())) {
                return broadcast;
            }
        }
        return null;
    }

    boolean received(String action) {
        return find(action) != null;
    }

    /**
     * Destroys the running services and stops listening, so that nothing reaches the next test.
     */
    void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Without this the receiver would stay registered with the app's LocalBroadcastManager and
        // keep recording into a Host no longer in use.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
