/*
 * Wires a history row holder to its layout. The constructor fills the holder's icon and three text
 * fields from the source view and routes clicks on the favorite toggle button to the holder's
 * btnToggleFavoriteClick. Unbind reverses both and throws if called a second time.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.garrorel.animeradio.base.R;

import butterknife.internal.Utils;

public class HistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter.ViewHolder target;

  /**
   * Kept so unbind can detach the click listener, since the button itself is not a field of the
   * holder.
   */
  private View btnToggleFavoriteView;

  public HistoryAdapter$ViewHolder_ViewBinding(final HistoryAdapter.ViewHolder target, View source) {
    this.target = target;

    target.ivFavorite = Utils.findRequiredViewAsType(source, R.id.ivFavorite, "field 'ivFavorite'", ImageView.class);
    target.tvListTrackTitle = Utils.findRequiredViewAsType(source, R.id.tvListTrackTitle, "field 'tvListTrackTitle'", TextView.class);
    target.tvListStationTitle = Utils.findRequiredViewAsType(source, R.id.tvListStationTitle, "field 'tvListStationTitle'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnToggleFavorite, "method 'btnToggleFavoriteClick'");
    btnToggleFavoriteView = view;
    // The debouncing listener filters rapid repeat clicks before forwarding the clicked view to
    // the holder.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnToggleFavoriteClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    HistoryAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFavorite = null;
    target.tvListTrackTitle = null;
    target.tvListStationTitle = null;
    target.tvTime = null;

    // Removing the listener drops the button's reference to this holder, which the anonymous
    // listener captured.
    btnToggleFavoriteView.setOnClickListener(null);
    btnToggleFavoriteView = null;
  }
}
