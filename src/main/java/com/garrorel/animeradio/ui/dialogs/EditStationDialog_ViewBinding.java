/*
 * Points EditStationDialog's two EditText fields at the views with ids etStationName and
 * etStreamUrl when ButterKnife.bind runs, and clears them on unbind; a second unbind throws
 * because target is nulled by the first.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class EditStationDialog_ViewBinding implements Unbinder {
  private EditStationDialog target;

  public EditStationDialog_ViewBinding(EditStationDialog target, View source) {
    this.target = target;

    // Throws IllegalStateException naming the field if the inflated layout lacks the id or holds
    // another view type.
    target.etStationName = Utils.findRequiredViewAsType(source, R.id.etStationName, "field 'etStationName'", EditText.class);
    target.etStreamUrl = Utils.findRequiredViewAsType(source, R.id.etStreamUrl, "field 'etStreamUrl'", EditText.class);
  }

  @Override
  public void unbind() {
    EditStationDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etStationName = null;
    target.etStreamUrl = null;
  }
}
