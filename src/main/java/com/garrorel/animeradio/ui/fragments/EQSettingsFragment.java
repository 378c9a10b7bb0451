/*
 * Mirrors the saved equalizer settings into the switches, band view, preset spinner and seek bars,
 * and turns every later change into RadioHelper calls plus preference writes. Seek bars get their
 * values before their listeners, and the switch and spinner handlers return early on values
 * already applied, so loading sends nothing. Bands reach the player two ways: setBands sends a
 * whole preset at once, while touches on eqTuneView are compared with sentBands and only changed
 * bands are sent. The RadioHelper registration only passes the playing stream's handle to
 * eqTuneView.
 */
package com.garrorel.animeradio.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;

import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer screen. Every change goes to the player through RadioHelper and is saved under the
 * keys RadioService.loadEQ reads, so a new player starts with the same settings.
 * The preset spinner lists the built-in presets of R.array.eq_presets, then the one preset the
 * user saved.
 */
public class EQSettingsFragment extends BaseFragment {

    /**
     * The parameters RadioService's ACTION_CHANGE_EQ_PARAM forwards besides bands 0 to 9.
     */
    private static final int EQ_PREAMP = -1;
    private static final int EQ_BANDWIDTH = -2;
    private static final int EQ_VOLUME = -3;
    private static final int EQ_BALANCE = -4;
    private static final int EQ_LOW_SHELF = -5;
    private static final int EQ_HIGH_SHELF = -6;

    /**
     * Seek bar steps per 1.0: a value of -1..1 runs 0..200, one of 0..1 runs 0..100.
     */
    private static final int SEEK_STEPS = 100;
    /**
     * Volume 0..1 is shown as position 0..100 with a percent label, and each button press moves 5;
     * a saved 0.8 loads as 80.
     */
    private static final int VOLUME_TOTAL = 100;
    private static final int VOLUME_STEP = 5;
    /**
     * Balance -1..1 maps to position 0..200 with the centre at 100; a button press moves 10, which
     * is 0.1 of balance.
     */
    private static final int BALANCE_TOTAL = 200;
    private static final int BALANCE_STEP = 10;

    /**
     * Prefix for the current bands, followed by the band index as saveBands writes them;
     * initFragment reads them back through Prefs.getFloatArray with the same prefix.
     */
    private static final String PREF_BAND = "pref_eq_preset_";
    /**
     * Prefix for the user's saved preset, written by btnSavePresetClick and read in loadPresets.
     */
    private static final String PREF_SAVED_PRESET = "pref_eq_saved_preset_";
    /**
     * Spinner index, clamped on load to the list's last index.
     */
    private static final String PREF_SELECTED_PRESET = "pref_eq_selected_preset";

    @BindView(R.id.cbEqualizer)
    SwitchCompat cbEqualizer;

    @BindView(R.id.cbCompressor)
    SwitchCompat cbCompressor;

    @BindView(R.id.spEQPresets)
    Spinner spEQPresets;

    @BindView(R.id.sbPreamp)
    SeekBar sbPreamp;

    @BindView(R.id.sbBandwidth)
    SeekBar sbBandwidth;

    @BindView(R.id.sbLowShelf)
    SeekBar sbLowShelf;

    @BindView(R.id.sbHighShelf)
    SeekBar sbHighShelf;

    @BindView(R.id.seekVolumeView)
    ValueSeekView seekVolumeView;

    @BindView(R.id.seekBalanceView)
    ValueSeekView seekBalanceView;

    @BindView(R.id.eqTuneView)
    EQTuneView eqTuneView;

    @BindView(R.id.btnSavePreset)
    ImageButton btnSavePreset;

    private SharedPreferences prefs;
    /**
     * Registered in initFragment and unregistered in releaseFragment; it only feeds the stream
     * handle to eqTuneView.
     */
    private RadioHelper radioHelper;
    /**
     * Built-in presets in resource order, then the saved preset, so the saved one is always at
     * presets.size() - 1.
     */
    private final List<EQPreset> presets = new ArrayList<>();
    /**
     * The spinner entry last applied; choosing it again changes nothing.
     */
    private int selectedPreset;
    /**
     * The bands eqTuneView shows; its touches write into this object.
     */
    private EQPreset bands;
    /**
     * The band values last sent to the player, to find the band a touch changed.
     */
    private float[] sentBands;

    public static Fragment getInstance() {
        return new EQSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eq_settings;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        showToolbar();
        hideControls();
        setTitle(R.string.eq_title);

        prefs = Prefs.getPrefs();

        // These defaults must match the ones the check handlers compare against: ButterKnife
        // attached those handlers before initFragment, so these setChecked calls reach them and
        // are dropped only because the values equal the saved ones.
        cbEqualizer.setChecked(prefs.getBoolean("pref_eq_enabled", true));
        cbCompressor.setChecked(prefs.getBoolean("pref_compressor_enabled", false));

        bands = new EQPreset("", Prefs.getFloatArray(prefs, PREF_BAND, EQConfig.EQ_LINES, 0.f));
        // A separate array from bands.preset, which touches overwrite; starting equal means any
        // change report from loading finds no difference and sends nothing.
        sentBands = bands.preset.clone();
        eqTuneView.setEQChangeListener(eqChangeListener);
        eqTuneView.loadPreset(bands);
        // The band view's width follows the same preference the bandwidth seek bar edits.
        eqTuneView.setBandWidth(prefs.getFloat("pref_eq_bandwidth", 0.f));

        loadPresets();
        List<String> names = new ArrayList<>();
        for (EQPreset preset : presets)
            names.add(preset.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spEQPresets.getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEQPresets.setAdapter(adapter);
        // A stored index past the end falls back to the last entry, the saved preset; e.g. 9 with
        // 8 entries gives 7.
        selectedPreset = Math.min(prefs.getInt(PREF_SELECTED_PRESET, 0), presets.size() - 1);
        // selectedPreset is set first, so the spinner's own report of this position is ignored and
        // the bands loaded above stay as they are.
        spEQPresets.setSelection(selectedPreset);

        // The values are set before the listeners, so loading them sends nothing.
        initSeekBar(sbPreamp, EQ_PREAMP, "pref_eq_preamp", true);
        initSeekBar(sbBandwidth, EQ_BANDWIDTH, "pref_eq_bandwidth", false);
        initSeekBar(sbLowShelf, EQ_LOW_SHELF, "pref_eq_low_shelf", true);
        initSeekBar(sbHighShelf, EQ_HIGH_SHELF, "pref_eq_high_shelf", true);

        seekVolumeView.setTextValueChanger(position -> position + "%");
        seekVolumeView.setPosition(Math.round(prefs.getFloat("pref_eq_volume", 1.f) * VOLUME_TOTAL), VOLUME_TOTAL);
        seekVolumeView.setOnSeekListener(new ValueSeekView.OnSeekListener() {
            @Override
            public void onSeek(int position) {
                // While dragging only the player is told; the preference is written once, in
                // onSeekComplete.
                RadioHelper.changeEQ(getContext(), EQ_VOLUME, position / (float) VOLUME_TOTAL);
            }

            @Override
            public void onSeekComplete(int position) {
                RadioHelper.changeEQ(getContext(), EQ_VOLUME, position / (float) VOLUME_TOTAL);
                prefs.edit().putFloat("pref_eq_volume", position / (float) VOLUME_TOTAL).apply();
            }
        });

        // Balance -1 (left) .. 1 (right) is shown as -100 .. 100.
        seekBalanceView.setTextValueChanger(position -> String.valueOf(position - BALANCE_TOTAL / 2));
        // A saved -0.3 gives (0.7) * 100 = 70, labelled -30.
        seekBalanceView.setPosition(Math.round((prefs.getFloat("pref_eq_balance", 0.f) + 1) * BALANCE_TOTAL / 2), BALANCE_TOTAL);
        seekBalanceView.setOnSeekListener(new ValueSeekView.OnSeekListener() {
            @Override
            public void onSeek(int position) {
                RadioHelper.changeEQ(getContext(), EQ_BALANCE, balance(position));
            }

            @Override
            public void onSeekComplete(int position) {
                RadioHelper.changeEQ(getContext(), EQ_BALANCE, balance(position));
                prefs.edit().putFloat("pref_eq_balance", balance(position)).apply();
            }
        });

        // Only to draw the playing stream's spectrum behind the bands.
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void releaseFragment() {
        // Unregistered first so no late handle reaches eqTuneView after it is stopped.
        radioHelper.unregister();
        eqTuneView.stop();
    }

    @OnCheckedChanged(R.id.cbEqualizer)
    public void onEqualizerChecked(CompoundButton button, boolean isChecked) {
        // Setting the saved state, or restoring the switch, changes nothing.
        if (isChecked == prefs.getBoolean("pref_eq_enabled", true))
            return;
        // Saving the new state makes any repeat of the same value return early.
        RadioHelper.setEnableEQ(getContext(), isChecked);
        prefs.edit().putBoolean("pref_eq_enabled", isChecked).apply();
    }

    @OnCheckedChanged(R.id.cbCompressor)
    public void onCompressorChecked(CompoundButton button, boolean isChecked) {
        // Same guard as the equalizer switch, with the compressor's default of false that
        // initFragment also uses.
        if (isChecked == prefs.getBoolean("pref_compressor_enabled", false))
            return;
        RadioHelper.setEnableCompressor(getContext(), isChecked);
        prefs.edit().putBoolean("pref_compressor_enabled", isChecked).apply();
    }

    @OnItemSelected(R.id.spEQPresets)
    public void eqItemSelected(Spinner spinner, int position) {
        // The spinner reports its first selection on layout; that one is already applied.
        if (position == selectedPreset)
            return;
        // Stored before the bands are sent, so a later report of the same position from the
        // spinner is ignored.
        setSelectedPreset(position);
        setBands(presets.get(position));
    }

    @OnClick(R.id.btnPrevPreset)
    public void onPrevPresetClick() {
        // Adding presets.size() keeps the left operand non-negative, so from entry 0 with 8
        // entries it gives (0 + 8 - 1) % 8 = 7, the saved preset.
        selectPreset((spEQPresets.getSelectedItemPosition() + presets.size() - 1) % presets.size());
    }

    @OnClick(R.id.btnNextPreset)
    public void onNextPresetClick() {
        // From the last entry (the saved preset) this wraps to 0.
        selectPreset((spEQPresets.getSelectedItemPosition() + 1) % presets.size());
    }

    /**
     * Keeps the current bands as the user's preset, the spinner's last entry.
     */
    @OnClick(R.id.btnSavePreset)
    public void btnSavePresetClick() {
        int saved = presets.size() - 1;
        // A copy, so later touches on bands do not change the saved entry.
        presets.get(saved).preset = bands.preset.clone();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < bands.preset.length; i++)
            editor.putFloat(PREF_SAVED_PRESET + i, bands.preset[i]);
        editor.apply();
        // The bands are already playing, so only the selection is recorded and moved, with no
        // setBands.
        setSelectedPreset(saved);
        spEQPresets.setSelection(saved);
        Toast.makeText(getContext(), R.string.eq_preset_saved_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets every band to zero and shows the first built-in preset, Flat.
     */
    @OnClick(R.id.btnResetEQ)
    public void btnResetEQClick() {
        setSelectedPreset(0);
        spEQPresets.setSelection(0);
        // A new zero array is used rather than entry 0's gains, so the reset is flat whatever the
        // first resource entry holds; only its name is taken.
        setBands(new EQPreset(presets.get(0).name, new float[EQConfig.EQ_LINES]));
    }

    @OnClick(R.id.btnVolUp)
    public void onBtnVolUpClick() {
        seekVolumeView.addValue(VOLUME_STEP);
    }

    @OnClick(R.id.btnVolDown)
    public void onBtnVolDownClick() {
        seekVolumeView.addValue(-VOLUME_STEP);
    }

    @OnClick(R.id.btnBalanceLeft)
    public void btnBalanceLeftClick() {
        seekBalanceView.addValue(-BALANCE_STEP);
    }

    @OnClick(R.id.btnBalanceRight)
    public void btnBalanceRightClick() {
        seekBalanceView.addValue(BALANCE_STEP);
    }

    @OnClick(R.id.btnResetBalance)
    public void btnResetBalanceClick() {
        seekBalanceView.setPosition(BALANCE_TOTAL / 2);
    }

    /**
     * Built-in presets are "name|g0,g1,...,g9" with gains in -1..1; the saved one comes last.
     */
    private void loadPresets() {
        // Cleared so a second call does not append the presets again.
        presets.clear();
        for (String item : getResources().getStringArray(R.array.eq_presets)) {
            // The pipe is escaped because split takes a regular expression; "Name|0.2,0.1" gives
            // ["Name", "0.2,0.1"], and an entry with no pipe throws ArrayIndexOutOfBoundsException
            // at parts[1].
            String[] parts = item.split("\\|");
            String[] gains = parts[1].split(",");
            float[] values = new float[EQConfig.EQ_LINES];
            // Fewer gains than bands leave the rest at 0 and extra gains are ignored;
            // "Name|0.3,0.2" gives 0.3, 0.2, then zeros.
            for (int i = 0; i < values.length && i < gains.length; i++)
                values[i] = Float.parseFloat(gains[i].trim());
            presets.add(new EQPreset(parts[0], values));
        }
        // Bands never saved read as 0, so the saved entry starts flat.
        presets.add(new EQPreset(getString(R.string.eq_preset_saved), Prefs.getFloatArray(prefs, PREF_SAVED_PRESET, EQConfig.EQ_LINES, 0.f)));
    }

    /**
     * Applies the entry at once; the spinner's own report of it then changes nothing.
     */
    private void selectPreset(int position) {
        spEQPresets.setSelection(position);
        eqItemSelected(spEQPresets, position);
    }

    private void setSelectedPreset(int position) {
        selectedPreset = position;
        prefs.edit().putInt(PREF_SELECTED_PRESET, position).apply();
    }

    /**
     * Shows a copy of the preset's bands, sends them to the player and saves them.
     */
    private void setBands(EQPreset preset) {
        // Copied so edits made by touch never alter the entry in presets.
        bands = new EQPreset(preset.name, preset.preset.clone());
        // Matches what is sent below, so eqChanged finds no difference for these values.
        sentBands = bands.preset.clone();
        eqTuneView.loadPreset(bands);
        // The service gets a copy of its own, independent of the array the view edits.
        RadioHelper.setEQPreset(getContext(), new EQPreset(bands.name, bands.preset.clone()));
        // Saved as the current bands, read in initFragment on the next visit.
        saveBands();
    }

    private void saveBands() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < bands.preset.length; i++)
            editor.putFloat(PREF_BAND + i, bands.preset[i]);
        editor.apply();
    }

    private float balance(int position) {
        // Position 150 gives (150 - 100) / 100 = 0.5; 0 gives -1 and 200 gives 1.
        return (position - BALANCE_TOTAL / 2) / (BALANCE_TOTAL / 2f);
    }

    /**
     * A value of -1..1 (centered) or 0..1, sent as eqLine and saved under pref on every change.
     */
    private void initSeekBar(SeekBar seekBar, final int eqLine, final String pref, final boolean centered) {
        // Centered values put 0 at progress 100 of 200, e.g. preamp -0.25 loads as 75; uncentered
        // ones use 0..100, e.g. bandwidth 0.4 loads as 40.
        final int zero = centered ? SEEK_STEPS : 0;
        seekBar.setMax(zero + SEEK_STEPS);
        seekBar.setProgress(zero + Math.round(prefs.getFloat(pref, 0.f) * SEEK_STEPS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of the load: progress 75 on a centered bar gives -0.25.
                float value = (progress - zero) / (float) SEEK_STEPS;
                if (eqLine == EQ_BANDWIDTH)
                    eqTuneView.setBandWidth(value);
                // Runs for any progress change, from the user or from code, and saves on every
                // step.
                RadioHelper.changeEQ(getContext(), eqLine, value);
                prefs.edit().putFloat(pref, value).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private final EQTuneView.EQChangeListener eqChangeListener = new EQTuneView.EQChangeListener() {
        @Override
        public void eqChanged(EQPreset preset, boolean fromTouch) {
            // Only bands that differ from what was last sent go out, each as its own changeEQ call
            // with its index as the line.
            for (int i = 0; i < preset.preset.length && i < sentBands.length; i++) {
                if (preset.preset[i] != sentBands[i]) {
                    // Recorded before sending, so a repeated report of the same value sends
                    // nothing.
                    sentBands[i] = preset.preset[i];
                    RadioHelper.changeEQ(getContext(), i, preset.preset[i]);
                }
            }
        }

        /**
         * A touch has ended: the bands are saved. loadPreset's call (not from the user) needs
         * nothing, setBands does it.
         */
        @Override
        public void eqSet(EQPreset preset, boolean fromUser) {
            if (fromUser)
                saveBands();
        }
    };

    private final RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int channelID, String radioName) {
        }

        @Override
        public void onSongInfo(int channelID, String radioName, String nowPlayingArtist, String nowPlaying) {
        }

        @Override
        public void onStartPlayback(int channelID, int handle, String radioName) {
            // The handle lets eqTuneView draw the new stream's spectrum.
            eqTuneView.setHandle(handle);
        }

        @Override
        public void onBuffering(int percent) {
        }

        @Override
        public void onStopPlayback(int channelID, String errString, boolean isAutoPlayNext) {
        }

        @Override
        public void onBufferStatus(int percent) {
        }

        @Override
        public void onLastStatus(boolean isRadioPlaying, int channelID, int handle, String radioName, String nowPlayingArtist, String nowPlaying) {
            // The handle from a status report is passed on too, so the spectrum follows either
            // event.
            eqTuneView.setHandle(handle);
        }
    };
}
