/*
 * ButterKnife binding for HistoryFragment: the constructor looks up the required list view in the
 * inflated layout and assigns it, and unbind clears it again so the fragment keeps no view.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment_ViewBinding implements Unbinder {
    private HistoryFragment target;

    public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", StickyListHeadersListView.class);
    }

    @Override
    public void unbind() {
        HistoryFragment target = this.target;
        // A second unbind throws rather than passing unnoticed.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
    }
}
