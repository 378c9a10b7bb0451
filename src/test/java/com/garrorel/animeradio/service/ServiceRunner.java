package com.garrorel.animeradio.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs RadioService as the system would for the app: every intent the app starts for the service
 * goes to one service instance's onStartCommand. Records the service's events, as a screen gets
 * them through RadioHelper, as "connecting:id", "playback:id", "song:artist - title", "stop:id".
 */
final class ServiceRunner implements RadioEventsListener {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final ServiceController<RadioService> controller = Robolectric.buildService(RadioService.class).create();
    private final RadioHelper helper = new RadioHelper(app, this);
    private int startId = 0;

    ServiceRunner() {
        // the artwork search would go to the internet
        Prefs.getPrefs().edit().putBoolean("pref_look_for_track_image", false).commit();
        helper.register(false);
    }

    RadioService service() {
        return controller.get();
    }

    static RadioChannel addStation(String name, String url) {
        RadioChannel channel = new RadioChannel(0, name, url, null);
        RadioList.getInstance().createOrUpdate(channel);
        return channel;
    }

    /**
     * Hands the started intents to the service and runs what waits on the main looper.
     */
    void deliver() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service().onStartCommand(intent, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Delivers until the event has come, failing after timeoutMs.
     */
    void await(String event, long timeoutMs) throws InterruptedException {
        until(event, () -> events.contains(event), timeoutMs);
    }

    void until(String what, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliver();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("no " + what + " in " + events);
            Thread.sleep(20);
        }
    }

    /**
     * What the service last published on its media session.
     */
    MediaMetadataCompat sessionMetadata() throws Exception {
        Object session = field(service(), RadioService.class, "mediaSession");
        Object impl = field(session, MediaSessionCompat.class, "mImpl");
        Class<?> type = impl.getClass();
        while (true) {
            try {
                return (MediaMetadataCompat) field(impl, type, "mMetadata");
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Stops playback first, which also drops a reconnect still waiting on its timer.
     */
    void close() {
        RadioHelper.stopPlayback(app, false);
        deliver();
        helper.unregister();
        controller.destroy();
    }

    @Override
    public void onStartConnecting(int radioId, String radioTitle) {
        events.add("connecting:" + radioId);
    }

    @Override
    public void onSongInfo(int radioId, String radioTitle, String songArtist, String songTitle) {
        events.add("song:" + songArtist + " - " + songTitle);
    }

    @Override
    public void onStartPlayback(int radioId, int streamHandle, String radioTitle) {
        events.add("playback:" + radioId);
    }

    @Override
    public void onStopPlayback(int radioId, String radioTitle, boolean byError) {
        events.add("stop:" + radioId);
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onBufferStatus(int percent) {
    }

    @Override
    public void onLastStatus(boolean isPlaying, int radioId, int streamHandle, String radioTitle, String songArtist, String songTitle) {
    }
}
