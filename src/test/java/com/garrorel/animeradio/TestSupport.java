package com.garrorel.animeradio;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.service.SleepTimerService;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Robolectric gives each test a new app and new files, but static state lives on: this forgets
 * what an earlier test left in RadioList's singleton and the service's statics.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetStatics() throws Exception {
        setStatic(RadioList.class, "instance", null);
        setStatic(RadioService.class, "connectionAttempts", 0);
        RadioService.playbackState = RadioService.PlaybackState.STOPPED;
        RadioService.lastSongArtist = "";
        RadioService.lastSongTitle = "";
        SleepTimerService.INSTANCE.cancel();
        // ButterKnife's debounced clicks stay off until the main looper runs a post, which a
        // test's end can drop: then every later tap of a bound view would be lost.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
