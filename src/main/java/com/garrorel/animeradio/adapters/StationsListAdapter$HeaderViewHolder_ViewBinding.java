/*
 * Attaches a station group header's views to a StationsListAdapter.HeaderViewHolder and detaches
 * them again. The constructor finds four views by id in the header and stores them in the holder's
 * fields. unbind() drops the holder reference first and then nulls those fields.
 */
package com.garrorel.animeradio.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private StationsListAdapter.HeaderViewHolder target;

  public StationsListAdapter$HeaderViewHolder_ViewBinding(
      StationsListAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field from its description string, when the id is
    // absent or the view has another type, so a header layout lacking any of these four ids fails
    // here.
    target.tvHeaderTitle = Utils.findRequiredViewAsType(source, R.id.tvHeaderTitle, "field 'tvHeaderTitle'", TextView.class);
    target.ivExpand = Utils.findRequiredViewAsType(source, R.id.ivExpand, "field 'ivExpand'", ImageView.class);
    target.ivPlay = Utils.findRequiredViewAsType(source, R.id.ivPlay, "field 'ivPlay'", ImageView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    StationsListAdapter.HeaderViewHolder target = this.target;
    // target is nulled before the fields are cleared, so a second unbind sees null and throws
    // instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHeaderTitle = null;
    target.ivExpand = null;
    target.ivPlay = null;
    target.tvCount = null;
  }
}
