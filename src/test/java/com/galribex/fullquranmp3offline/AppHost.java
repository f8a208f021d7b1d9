/*
 * Host calls onBroadcast for every local broadcast; the override stamps lastEvent and prints the
 * action with one indented key = value line per extra. The quiet check compares against that
 * stamp, which starts when the test object is made, so a run with no broadcasts at all still ends
 * about two seconds in.
 */
package com.galribex.fullquranmp3offline;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Starts the app in its host, Robolectric: AudioCacheService (START) and
 * Audio75494_PlaylistManager, a LOAD of the playlist file -Dplaylist and a DOWNLOAD of -Durl, then
 * prints every local broadcast the services send until they have been quiet for two seconds.
 * Left out of the default test run: mvn test -Dtest=AppHost -Dplaylist=NAME -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private long lastEvent = System.currentTimeMillis();

    @Test
    public void start() {
        Host host = new Host() {
            @Override
            void onBroadcast(Intent intent) {
                lastEvent = System.currentTimeMillis();
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                // An intent with no extras prints only its action.
                for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
                    line.append("\n    ").append(key).append(" = ").append(extras.get(key));
                }
                System.out.println(line);
            }
        };
        host.app.startService(new Intent(Host.PACKAGE + "AudioCache.action.START", null, host.app, AudioCacheService.class));
        host.app.startService(Audio75494_PlaylistManager.createLoadIntent(host.app, System.getProperty("playlist", "")));
        host.app.startService(new Intent(Host.PACKAGE + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(Host.PACKAGE + "extra.FROM_URI", System.getProperty("url", "")));
        // runUntil answers false when its own time limit passes first, so it is called again; the
        // loop ends only after two seconds without a broadcast.
        while (!host.runUntil(() -> System.currentTimeMillis() - lastEvent > 2000)) {
            // Still busy after ten seconds: keep running.
        }
        host.stop();
    }
}
