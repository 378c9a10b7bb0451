package com.garrorel.animeradio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class Prefs {

    public static SharedPreferences getPrefs() {
        return MyApp.getContext().getSharedPreferences(MyApp.getContext().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads count floats saved under prefix + index, for example pref_eq_preset_0 to
     * pref_eq_preset_9. A missing one is defValue.
     */
    public static float[] getFloatArray(SharedPreferences prefs, String prefix, int count, float defValue) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = prefs.getFloat(prefix + i, defValue);
        return values;
    }

    /**
     * Whether playback goes on when another app takes the audio focus for good.
     */
    public static boolean keepPlayOnAudioLost() {
        return getPrefs().getBoolean("pref_keep_play_on_audio_lost", false);
    }

    /**
     * Whether plugging in a headset resumes a paused stream.
     */
    public static boolean resumeOnPlugIn() {
        return getPrefs().getBoolean("pref_resume_on_plug_in", false);
    }
}
