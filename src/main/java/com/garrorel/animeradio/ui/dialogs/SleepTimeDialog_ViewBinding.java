/*
 * Connects SleepTimeDialog to its layout by filling the sbTime and tvTimeValue fields and
 * attaching click listeners. These call btnCancelClick, btnSetClick, or btnTimeClick for each of
 * the six preset buttons. The button views are kept in fields so unbind can detach their
 * listeners; unbind then nulls everything and refuses a second call.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class SleepTimeDialog_ViewBinding implements Unbinder {
  private SleepTimeDialog target;

  /**
   * Held so unbind can remove this view's listener; the dialog itself never sees these references.
   */
  private View btnCancel;

  private View btnSet;

  private View btnTime10;

  private View btnTime15;

  private View btnTime20;

  private View btnTime30;

  private View btnTime45;

  private View btnTime60;

  public SleepTimeDialog_ViewBinding(SleepTimeDialog target, View source) {
    this.target = target;

    // Both lookups throw IllegalStateException naming the field if the layout lacks the id or the
    // view has another type.
    target.sbTime = Utils.findRequiredViewAsType(source, R.id.sbTime, "field 'sbTime'", SeekBar.class);
    target.tvTimeValue = Utils.findRequiredViewAsType(source, R.id.tvTimeValue, "field 'tvTimeValue'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'btnCancelClick'");
    btnCancel = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that arrive before the main thread
    // re-enables clicking after the previous one, so a double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSet, "method 'btnSetClick'");
    btnSet = view;
    // The Set button runs btnSetClick, which starts the timer and then dismisses the dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSetClick();
      }
    });
    // All six preset buttons share btnTimeClick, which tells them apart only by the clicked view's
    // tag.
    view = Utils.findRequiredView(source, R.id.btnTime10, "method 'btnTimeClick'");
    btnTime10 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked View is cast to Button; a non-Button view raises IllegalStateException
        // naming doClick and btnTimeClick.
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime15, "method 'btnTimeClick'");
    btnTime15 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime20, "method 'btnTimeClick'");
    btnTime20 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime30, "method 'btnTimeClick'");
    btnTime30 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime45, "method 'btnTimeClick'");
    btnTime45 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTime60, "method 'btnTimeClick'");
    btnTime60 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTimeClick(Utils.castParam(p0, "doClick", 0, "btnTimeClick", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    SleepTimeDialog target = this.target;
    // Clearing target first makes any later unbind fail fast instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sbTime = null;
    target.tvTimeValue = null;

    // Listeners are removed before the references are dropped, so after unbind the views no longer
    // call into the dialog.
    btnCancel.setOnClickListener(null);
    btnCancel = null;
    btnSet.setOnClickListener(null);
    btnSet = null;
    btnTime10.setOnClickListener(null);
    btnTime10 = null;
    btnTime15.setOnClickListener(null);
    btnTime15 = null;
    btnTime20.setOnClickListener(null);
    btnTime20 = null;
    btnTime30.setOnClickListener(null);
    btnTime30 = null;
    btnTime45.setOnClickListener(null);
    btnTime45 = null;
    btnTime60.setOnClickListener(null);
    btnTime60 = null;
  }
}
