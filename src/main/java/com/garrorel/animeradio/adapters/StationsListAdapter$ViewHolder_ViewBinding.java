/*
 * Attaches a station row's views and input to a StationsListAdapter.ViewHolder. The constructor
 * finds eight required views by id and stores them in the holder. It routes taps and long presses
 * on the favorite button and on the whole row to the holder's four handler methods. It also keeps
 * its own references to those two clickable views, so that unbind() can detach their listeners
 * after nulling the holder's fields. The binding serves one holder and can be unbound only once.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StationsListAdapter.ViewHolder target;

  private View btnToggleFavoriteView;

  private View listItemView;

  public StationsListAdapter$ViewHolder_ViewBinding(StationsListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.ivListImage = Utils.findRequiredViewAsType(source, R.id.ivListImage, "field 'ivListImage'", ImageView.class);
    target.ivFavorite = Utils.findRequiredViewAsType(source, R.id.ivFavorite, "field 'ivFavorite'", ImageView.class);
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvListStationTitle, "field 'tvStationTitle'", TextView.class);
    target.tvListStationUrl = Utils.findRequiredViewAsType(source, R.id.tvListStationUrl, "field 'tvListStationUrl'", TextView.class);
    target.tvBitrate = Utils.findRequiredViewAsType(source, R.id.tvBitrate, "field 'tvBitrate'", TextView.class);
    target.selected = Utils.findRequiredView(source, R.id.selected, "field 'selected'");
    // The longer description lists the field and both handler methods, so the exception for a
    // missing btnToggleFavorite id names everything that depends on it.
    view = Utils.findRequiredView(source, R.id.btnToggleFavorite, "field 'btnToggleFavorite', method 'btnToggleFavoriteClick', and method 'btnToggleFavoriteLongClick'");
    target.btnToggleFavorite = view;
    btnToggleFavoriteView = view;
    // The debouncing listener ignores further clicks until the re-enable it posts to the view's
    // queue has run, so a fast double tap reaches btnToggleFavoriteClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnToggleFavoriteClick(p0);
      }
    });
    // The return value comes straight from the holder's handler; true consumes the press, so no
    // click is delivered after it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.btnToggleFavoriteLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.listItem, "field 'listItem', method 'onItemClick', and method 'onItemLongClick'");
    target.listItem = view;
    listItemView = view;
    // The row root gets the same pairing: a debounced tap goes to onItemClick and a long press to
    // onItemLongClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onItemLongClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    StationsListAdapter.ViewHolder target = this.target;
    // Nulling target first makes unbind one-shot: any later call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivListImage = null;
    target.ivFavorite = null;
    target.tvStationTitle = null;
    target.tvListStationUrl = null;
    target.tvBitrate = null;
    target.selected = null;
    target.btnToggleFavorite = null;
    target.listItem = null;

    // Listeners are removed from the views themselves, so a view that outlives this binding stops
    // calling into a holder whose fields are now null.
    btnToggleFavoriteView.setOnClickListener(null);
    btnToggleFavoriteView.setOnLongClickListener(null);
    btnToggleFavoriteView = null;
    listItemView.setOnClickListener(null);
    listItemView.setOnLongClickListener(null);
    listItemView = null;
  }
}
