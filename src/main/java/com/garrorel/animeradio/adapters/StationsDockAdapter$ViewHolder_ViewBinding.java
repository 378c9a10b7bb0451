/*
 * Ties the dock holder's ivImage field to the view with that id in the row layout when
 * constructed; unbind clears the field and throws if the binding was already released, so it can
 * run only once.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.garrorel.animeradio.base.R;

import butterknife.internal.Utils;

public class StationsDockAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StationsDockAdapter.ViewHolder target;

  public StationsDockAdapter$ViewHolder_ViewBinding(StationsDockAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    StationsDockAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivImage = null;
  }
}
