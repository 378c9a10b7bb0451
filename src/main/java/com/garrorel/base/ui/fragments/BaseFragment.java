/*
 * Every helper below casts getActivity() to RadioActivity and forwards to it, so these fragments
 * work only inside that activity and only while attached. The abstract hooks split a screen's life
 * into setup, state restore, state save and release, each called from the matching Fragment
 * callback; a subclass keeps its view work inside initFragment and releaseFragment, where the
 * bound views exist.
 */
package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.garrorel.animeradio.RadioActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * A screen of RadioActivity. The view is inflated from getLayoutResource() and bound by
 * ButterKnife; then initFragment runs, and restoreState when there is saved state. releaseFragment
 * runs before the bindings are cleared. A subclass with @Subscribe methods gets EventBus events
 * while started.
 */
public abstract class BaseFragment extends Fragment {

    private Unbinder unbinder;

    protected abstract int getLayoutResource();

    protected abstract void initFragment(Bundle savedInstanceState);

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract void saveState(Bundle outState);

    protected abstract void releaseFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initFragment comes first so restoreState can overwrite what it set up;
        // StationsListFragment's restoreState relies on the adapter its initFragment created.
        initFragment(savedInstanceState);
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus refuses a subscriber without @Subscribe methods; such a fragment gets no events.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
        }
    }

    @Override
    public void onStop() {
        // Registration in onStart may have failed, so unregister only when it took hold.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onDestroyView() {
        // releaseFragment runs while the bound views are still set, so a subclass can stop them,
        // as EQSettingsFragment does with eqTuneView.
        releaseFragment();
        unbinder.unbind();
        // Dropped so the fragment holds no binding between views; onCreateView makes a new one.
        unbinder = null;
        super.onDestroyView();
    }

    public RadioActivity getBaseActivity() {
        // Throws ClassCastException if the host is another activity, and returns null before
        // attach or after detach, which the forwarding helpers then dereference.
        return (RadioActivity) getActivity();
    }

    public void showControls() {
        getBaseActivity().showControls();
    }

    public void hideControls() {
        getBaseActivity().hideControls();
    }

    public void showToolbar() {
        getBaseActivity().showToolbar();
    }

    public void hideToolbar() {
        getBaseActivity().hideToolbar();
    }

    public void setTitle(int titleId) {
        getBaseActivity().setTitle(titleId);
    }

    public boolean isFragmentVisible(Class<?> fragmentClass) {
        return getBaseActivity().isFragmentVisible(fragmentClass);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        getBaseActivity().showFragment(fragment, addToBackStack);
    }

    public void navigateUp() {
        getBaseActivity().navigateUp();
    }
}
