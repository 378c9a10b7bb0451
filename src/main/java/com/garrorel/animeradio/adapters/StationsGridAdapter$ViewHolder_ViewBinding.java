/*
 * Binds the grid holder's ivImage to the view of that id in the item layout during construction,
 * failing if it is absent; unbind releases the reference and a second call throws
 * IllegalStateException.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.garrorel.animeradio.base.R;

import butterknife.internal.Utils;

public class StationsGridAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StationsGridAdapter.ViewHolder target;

  public StationsGridAdapter$ViewHolder_ViewBinding(StationsGridAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    StationsGridAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivImage = null;
  }
}
