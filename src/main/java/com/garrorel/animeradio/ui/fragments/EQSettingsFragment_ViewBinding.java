/*
 * Binds the equalizer settings fragment's switches, preset spinner, seek bars, custom views and
 * buttons from an inflated root view, and wires each control's event to a fragment method.
 * Switches use checked-change listeners and the spinner uses an item-selected listener. Buttons
 * use debounced click listeners, and eight of them are bound for their click only, with no
 * fragment field. Every view with a listener is remembered here so that unbind can detach it after
 * clearing the fragment's fields.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;

import butterknife.internal.Utils;

public class EQSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind. A null value marks the bindings as cleared.
   */
  private EQSettingsFragment target;

  /**
   * The switch and spinner views are kept here to remove their specific listener types. The button
   * views are kept to remove click listeners.
   */
  private View cbEqualizerBound;

  private View cbCompressorBound;

  private View spEQPresetsBound;

  private View btnSavePresetBound;

  private View btnResetEQBound;

  private View btnPrevPresetBound;

  private View btnNextPresetBound;

  private View btnResetBalanceBound;

  private View btnVolUpBound;

  private View btnVolDownBound;

  private View btnBalanceLeftBound;

  private View btnBalanceRightBound;

  /**
   * All lookups are required, so a missing id or a view of the wrong class throws during
   * construction.
   */
  public EQSettingsFragment_ViewBinding(final EQSettingsFragment target, View source) {
    this.target = target;

    View view;
    // A CompoundButton reports checked changes made by setChecked in code as well as by the user.
    // So restoring the switch state from code also calls onEqualizerChecked.
    view = Utils.findRequiredView(source, R.id.cbEqualizer, "field 'cbEqualizer' and method 'onEqualizerChecked'");
    target.cbEqualizer = Utils.castView(view, R.id.cbEqualizer, "field 'cbEqualizer'", SwitchCompat.class);
    cbEqualizerBound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onEqualizerChecked(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbCompressor, "field 'cbCompressor' and method 'onCompressorChecked'");
    // Same pattern as the equalizer switch: any change to the compressor switch's checked state,
    // whether from the user or from code, calls onCompressorChecked with the new value.
    target.cbCompressor = Utils.castView(view, R.id.cbCompressor, "field 'cbCompressor'", SwitchCompat.class);
    cbCompressorBound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCompressorChecked(p0, p1);
      }
    });
    // The spinner's selection is forwarded to eqItemSelected. A Spinner also reports a selection
    // made from code, not just one made by the user.
    view = Utils.findRequiredView(source, R.id.spEQPresets, "field 'spEQPresets' and method 'eqItemSelected'");
    target.spEQPresets = Utils.castView(view, R.id.spEQPresets, "field 'spEQPresets'", Spinner.class);
    spEQPresetsBound = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // castParam casts the AdapterView argument to Spinner and throws if it is another type.
        // Only the position is passed on; the row view and row id are dropped.
        target.eqItemSelected(Utils.castParam(p0, "onItemSelected", 0, "eqItemSelected", 0, Spinner.class), p2);
      }

      // Nothing is forwarded when the selection becomes empty, so the fragment keeps whatever
      // preset it last received.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // These seek bars and custom views are assigned with no listener here, so any change handling
    // for them has to be set up by the fragment.
    target.sbPreamp = Utils.findRequiredViewAsType(source, R.id.sbPreamp, "field 'sbPreamp'", SeekBar.class);
    target.sbBandwidth = Utils.findRequiredViewAsType(source, R.id.sbBandwidth, "field 'sbBandwidth'", SeekBar.class);
    target.seekVolumeView = Utils.findRequiredViewAsType(source, R.id.seekVolumeView, "field 'seekVolumeView'", ValueSeekView.class);
    target.seekBalanceView = Utils.findRequiredViewAsType(source, R.id.seekBalanceView, "field 'seekBalanceView'", ValueSeekView.class);
    target.eqTuneView = Utils.findRequiredViewAsType(source, R.id.eqTuneView, "field 'eqTuneView'", EQTuneView.class);
    // btnSavePreset is both stored in a field and given a click handler. Its handler takes no
    // argument.
    view = Utils.findRequiredView(source, R.id.btnSavePreset, "field 'btnSavePreset' and method 'btnSavePresetClick'");
    target.btnSavePreset = Utils.castView(view, R.id.btnSavePreset, "field 'btnSavePreset'", ImageButton.class);
    btnSavePresetBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSavePresetClick();
      }
    });
    target.sbLowShelf = Utils.findRequiredViewAsType(source, R.id.sbLowShelf, "field 'sbLowShelf'", SeekBar.class);
    target.sbHighShelf = Utils.findRequiredViewAsType(source, R.id.sbHighShelf, "field 'sbHighShelf'", SeekBar.class);
    // From here on the buttons are located only to attach a click handler. The fragment gets no
    // field for them, and the error message names only the method.
    view = Utils.findRequiredView(source, R.id.btnResetEQ, "method 'btnResetEQClick'");
    btnResetEQBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetEQClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrevPreset, "method 'onPrevPresetClick'");
    btnPrevPresetBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNextPreset, "method 'onNextPresetClick'");
    btnNextPresetBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnResetBalance, "method 'btnResetBalanceClick'");
    btnResetBalanceBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetBalanceClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVolUp, "method 'onBtnVolUpClick'");
    btnVolUpBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVolUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVolDown, "method 'onBtnVolDownClick'");
    btnVolDownBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnVolDownClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBalanceLeft, "method 'btnBalanceLeftClick'");
    btnBalanceLeftBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBalanceLeftClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBalanceRight, "method 'btnBalanceRightClick'");
    btnBalanceRightBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBalanceRightClick();
      }
    });
  }

  @Override
  public void unbind() {
    EQSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears only the eleven fields the constructor assigned; buttons bound solely for clicks have
    // no fragment field.
    target.cbEqualizer = null;
    target.cbCompressor = null;
    target.spEQPresets = null;
    target.sbPreamp = null;
    target.sbBandwidth = null;
    target.seekVolumeView = null;
    target.seekBalanceView = null;
    target.eqTuneView = null;
    target.btnSavePreset = null;
    target.sbLowShelf = null;
    target.sbHighShelf = null;

    ((CompoundButton) cbEqualizerBound).setOnCheckedChangeListener(null);
    cbEqualizerBound = null;
    ((CompoundButton) cbCompressorBound).setOnCheckedChangeListener(null);
    cbCompressorBound = null;
    ((AdapterView<?>) spEQPresetsBound).setOnItemSelectedListener(null);
    spEQPresetsBound = null;
    // Each stored view loses its listener and then its reference, so no control keeps calling into
    // the fragment after unbind.
    btnSavePresetBound.setOnClickListener(null);
    btnSavePresetBound = null;
    btnResetEQBound.setOnClickListener(null);
    btnResetEQBound = null;
    btnPrevPresetBound.setOnClickListener(null);
    btnPrevPresetBound = null;
    btnNextPresetBound.setOnClickListener(null);
    btnNextPresetBound = null;
    btnResetBalanceBound.setOnClickListener(null);
    btnResetBalanceBound = null;
    btnVolUpBound.setOnClickListener(null);
    btnVolUpBound = null;
    btnVolDownBound.setOnClickListener(null);
    btnVolDownBound = null;
    btnBalanceLeftBound.setOnClickListener(null);
    btnBalanceLeftBound = null;
    btnBalanceRightBound.setOnClickListener(null);
    btnBalanceRightBound = null;
  }
}
