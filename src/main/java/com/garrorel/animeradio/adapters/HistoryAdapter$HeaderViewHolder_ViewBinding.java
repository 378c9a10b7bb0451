/*
 * Connects a header holder of the history list to its layout: the constructor looks up the title
 * TextView in the given view and stores it on the holder, and unbind clears that reference and
 * throws if it was already cleared, so it runs only once.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.garrorel.animeradio.base.R;

import butterknife.internal.Utils;

public class HistoryAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter.HeaderViewHolder target;

  public HistoryAdapter$HeaderViewHolder_ViewBinding(HistoryAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.tvHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tvHeaderTitle, "field 'tvHeaderTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    HistoryAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHeaderTitle = null;
  }
}
