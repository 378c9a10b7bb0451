package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A BaseFragment that adds its own items, from getMenuResource(), to the activity's options menu.
 */
public abstract class BaseFragmentWithMenu extends BaseFragment {

    protected abstract int getMenuResource();

    /**
     * Called after the menu resource is inflated, to adjust its items.
     */
    protected abstract void setupOptionsMenu(Menu menu);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResource(), menu);
        setupOptionsMenu(menu);
    }
}
