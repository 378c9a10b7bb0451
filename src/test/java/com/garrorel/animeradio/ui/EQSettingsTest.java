/*
 * Checks every equalizer control by what it sends and what it saves. Each test builds a fresh
 * RadioActivity after resetting statics, and preferences written before openEqualizer are what the
 * screen starts from. RadioService is never created here: its start intents are only recorded by
 * Robolectric, and sent() drains them. openEqualizer drains what opening sends, so each test sees
 * only the commands caused by its own action. The band preferences pref_eq_preset_0 to
 * pref_eq_preset_9 are read back with a default of 9, a value outside the band range, so a band
 * that was never stored cannot match.
 */
package com.garrorel.animeradio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.basslib.player.config.EQPreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer screen opened as a user opens it: the menu's dock mode, then its EQ button. Each
 * change must reach RadioService as a command and be saved under the keys RadioService.loadEQ
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EQSettingsTest {

    /**
     * The ten band gains the spinner's entry at position 1 is expected to send and store.
     */
    private static final float[] BASS_BOOST = {0.45f, 0.4f, 0.3f, 0.15f, 0.05f, 0, 0, 0, 0, 0};

    private RadioActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        prefs = Prefs.getPrefs();
    }

    @Test
    public void equalizerSwitchOffDisablesItAndSaves() {
        openEqualizer();
        activity.findViewById(R.id.cbEqualizer).performClick();

        Intent sent = single(sent());
        assertEquals(RadioService.ACTION_CHANGE_EQ_ENABLED, sent.getAction());
        assertFalse(sent.getBooleanExtra("enabled", true));
        assertFalse(prefs.getBoolean("pref_eq_enabled", true));
    }

    @Test
    public void presetFromTheSpinnerIsSentAndSaved() {
        openEqualizer();
        // Position 1 is the entry whose gains BASS_BOOST lists.
        this.<Spinner>view(R.id.spEQPresets).setSelection(1);

        assertPresetSent(BASS_BOOST, single(sent()));
    }

    @Test
    public void volumeUpRaisesTheVolume() {
        // Saved before opening so the screen starts at 0.5; one press adds 0.05, giving 0.55.
        prefs.edit().putFloat("pref_eq_volume", 0.5f).commit();
        openEqualizer();
        activity.findViewById(R.id.btnVolUp).performClick();

        assertEquals(0.55f, assertParam(-3, sent()), 0.001f);
        assertEquals(0.55f, prefs.getFloat("pref_eq_volume", 1f), 0.001f);
    }

    @Test
    public void resetSetsEveryBandToZero() {
        savedBands(BASS_BOOST);
        openEqualizer();
        activity.findViewById(R.id.btnResetEQ).performClick();

        // new float[10] is all zeros, i.e. every band flat.
        assertPresetSent(new float[10], single(sent()));
    }

    /**
     * The spinner reports its entry when laid out; that must not replace bands tuned by hand.
     */
    @Test
    public void openingSendsNothingAndKeepsTunedBands() {
        float[] tuned = {0.1f, 0, 0, 0, 0, 0, 0, 0, 0, -0.2f};
        savedBands(tuned);
        openEqualizer();

        // Opening must send nothing at all, so the layout-time spinner report is not treated as a
        // choice.
        assertEquals(0, sent().size());
        assertArrayEquals(tuned, Prefs.getFloatArray(prefs, "pref_eq_preset_", 10, 9f), 0f);
    }

    /**
     * A band dragged on the tune view is sent alone and saved when the touch ends.
     */
    @Test
    public void draggedBandIsSentAndSaved() {
        openEqualizer();
        View tune = activity.findViewById(R.id.eqTuneView);
        // A quarter of the width lands in column index 2, since 0.25 × 10 = 2.5.
        float x = tune.getWidth() * 0.25f; // the third of ten columns
        // y = 0 is the top edge, which is expected to mean the highest gain, 1.
        touch(tune, MotionEvent.ACTION_DOWN, x, 0);
        touch(tune, MotionEvent.ACTION_UP, x, 0);

        Intent sent = single(sent());
        assertEquals(1f, assertParam(2, sent), 0.001f);
        assertEquals(1f, prefs.getFloat("pref_eq_preset_2", 0f), 0.001f);
        // Band 1 must read 0 with a default of 9: it is stored and left untouched by the drag.
        assertEquals(0f, prefs.getFloat("pref_eq_preset_1", 9f), 0f);
    }

    /**
     * The user's preset outlives the screen and comes back as the entry before Flat.
     */
    @Test
    public void savedPresetComesBack() {
        openEqualizer();
        Spinner presets = view(R.id.spEQPresets);
        presets.setSelection(1);
        activity.findViewById(R.id.btnSavePreset).performClick();
        // Switches to Flat so that reopening starts from another entry.
        presets.setSelection(0);
        // Back leaves the equalizer for the dock screen, where btnEQ opens it again.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.btnEQ).performClick();
        // Throws away what reopening sent, so only the previous-preset command is checked.
        sent();

        activity.findViewById(R.id.btnPrevPreset).performClick();
        assertPresetSent(BASS_BOOST, single(sent()));
    }

    @Test
    public void seekBarsSendTheirLineAndSave() {
        openEqualizer();
        this.<SeekBar>view(R.id.sbPreamp).setProgress(150);    // -1..1
        this.<SeekBar>view(R.id.sbBandwidth).setProgress(30);  // 0..1

        List<Intent> sent = sent();
        // Commands come in the order of the setProgress calls: preamp on line -1 first, then
        // bandwidth on line -2.
        assertEquals(0.5f, assertParam(-1, sent.get(0)), 0.001f);
        assertEquals(0.3f, assertParam(-2, sent.get(1)), 0.001f);
        assertEquals(0.5f, prefs.getFloat("pref_eq_preamp", 0f), 0.001f);
        assertEquals(0.3f, prefs.getFloat("pref_eq_bandwidth", 0f), 0.001f);
    }

    @Test
    public void balanceStepsAndResets() {
        openEqualizer();
        activity.findViewById(R.id.btnBalanceRight).performClick();
        // One press moves balance (line -4) by 0.1.
        assertEquals(0.1f, assertParam(-4, sent()), 0.001f);
        assertEquals(0.1f, prefs.getFloat("pref_eq_balance", 0f), 0.001f);

        activity.findViewById(R.id.btnResetBalance).performClick();
        assertEquals(0f, assertParam(-4, sent()), 0f);
        // A default of 1 shows that 0 was really stored, not left missing.
        assertEquals(0f, prefs.getFloat("pref_eq_balance", 1f), 0f);
    }

    private void openEqualizer() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // The equalizer is only reachable through dock mode, so the menu item comes first.
        shadowOf(activity).clickMenuItem(R.id.action_dock_mode);
        idle();
        activity.findViewById(R.id.btnEQ).performClick();
        idle();
        // Drains the commands sent while opening.
        sent();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast means a wrong type fails with ClassCastException where the caller
        // uses the result.
        return (T) activity.findViewById(id);
    }

    private void savedBands(float[] bands) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < bands.length; i++)
            editor.putFloat("pref_eq_preset_" + i, bands[i]);
        editor.commit();
    }

    /**
     * The commands RadioService was started with since the last call, without status requests.
     */
    private static List<Intent> sent() {
        // Idles first so clicks and handlers the looper has queued have already started their
        // services.
        idle();
        List<Intent> sent = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the next call sees only newer
        // ones.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (!RadioService.ACTION_SEND_STATUS.equals(intent.getAction()))
                sent.add(intent);
        return sent;
    }

    private static Intent single(List<Intent> sent) {
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    private static float assertParam(int line, Intent intent) {
        assertEquals(RadioService.ACTION_CHANGE_EQ_PARAM, intent.getAction());
        assertEquals(line, intent.getIntExtra("eqLine", 99));
        // A default of 99 makes a missing line or gain fail the checks.
        return intent.getFloatExtra("eqGain", 99f);
    }

    /**
     * A seek view reports a step as moved and as ended: the same value, once or twice.
     */
    private static float assertParam(int line, List<Intent> sent) {
        // Takes line and value from the first intent and requires every other one to match; an
        // empty list fails here with an index error.
        float value = assertParam(line, sent.get(0));
        for (Intent intent : sent)
            assertEquals(value, assertParam(line, intent), 0f);
        return value;
    }

    private void assertPresetSent(float[] bands, Intent sent) {
        assertEquals(RadioService.ACTION_SET_EQ_PRESET, sent.getAction());
        EQPreset preset = sent.getParcelableExtra("eqPreset");
        assertArrayEquals(bands, preset.preset, 0f);
        // The preset is checked as stored too, not only as sent.
        assertArrayEquals(bands, Prefs.getFloatArray(prefs, "pref_eq_preset_", 10, 9f), 0f);
    }

    private static void idle() {
        // 500 ms of main-looper time for each idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
