/*
 * Binds the fragment's lvChannels field to the required ExpandableListView with id listView in the
 * source view, and clears it again on unbind.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;

import com.garrorel.animeradio.base.R;

import butterknife.internal.Utils;

public class StationsListFragment_ViewBinding implements Unbinder {
    private StationsListFragment target;

    public StationsListFragment_ViewBinding(StationsListFragment target, View source) {
        this.target = target;

        target.lvChannels = Utils.findRequiredViewAsType(source, R.id.listView, "field 'lvChannels'", ExpandableListView.class);
    }

    @Override
    public void unbind() {
        StationsListFragment target = this.target;
        // Unbinding twice throws, because target is nulled on the first call and that null marks
        // the binding as cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvChannels = null;
    }
}
