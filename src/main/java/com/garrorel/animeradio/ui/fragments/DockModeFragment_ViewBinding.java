/*
 * Binds the dock-mode fragment's views out of an inflated root view into the fragment's fields and
 * routes their events to its handlers. The constructor does all lookups, casts and listener wiring
 * at once, and unbind undoes them. Ten image buttons and the track-title text get click handlers.
 * The other ten views are only assigned to fields. Each view that has a listener is also kept in a
 * private field of this class, because unbind nulls the fragment's fields before it detaches
 * listeners.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.SpectrumView;

import butterknife.internal.Utils;

public class DockModeFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is set to null by the first unbind call, which is how a second
   * call is detected.
   */
  private DockModeFragment target;

  /**
   * This and the other fields ending in Bound hold the views that carry a listener, so unbind can
   * still reach them after it has nulled the matching fragment fields.
   */
  private View btnPlayBound;

  private View btnStopBound;

  private View btnNextBound;

  private View btnPrevBound;

  private View btnCloseBound;

  private View btnHelpBound;

  private View btnRandomBound;

  private View btnAddToFavoritesBound;

  private View btnRemoveFromFavoritesBound;

  private View btnEQBound;

  private View tvTrackTitleBound;

  /**
   * Expects source to be the fragment's inflated layout root. Every lookup is required, so a
   * layout that lacks any of these ids makes ButterKnife throw before the fragment is usable.
   */
  public DockModeFragment_ViewBinding(final DockModeFragment target, View source) {
    this.target = target;

    View view;
    // The description string appears only in ButterKnife's error message when the id is missing or
    // has the wrong type. It names both the field and the handler that depend on this view.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    // The cast fails with an exception if the view with this id is not an ImageButton.
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayBound = view;
    // The debouncing listener filters rapid repeat clicks before calling the fragment. The
    // anonymous class captures target, so the view refers back to the fragment until unbind
    // removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    btnStopBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnStopClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    btnNextBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnNextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    btnPrevBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrevClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnCloseClick'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
    btnCloseBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnCloseClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHelp, "field 'btnHelp' and method 'btnHelpClick'");
    target.btnHelp = Utils.castView(view, R.id.btnHelp, "field 'btnHelp'", ImageButton.class);
    btnHelpBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnHelpClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    btnRandomBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRandomClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddToFavorites, "field 'btnAddToFavorites' and method 'btnAddToFavoritesClick'");
    target.btnAddToFavorites = Utils.castView(view, R.id.btnAddToFavorites, "field 'btnAddToFavorites'", ImageButton.class);
    btnAddToFavoritesBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAddToFavoritesClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRemoveFromFavorites, "field 'btnRemoveFromFavorites' and method 'btnRemoveFromFavoritesClick'");
    target.btnRemoveFromFavorites = Utils.castView(view, R.id.btnRemoveFromFavorites, "field 'btnRemoveFromFavorites'", ImageButton.class);
    btnRemoveFromFavoritesBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRemoveFromFavoritesClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = Utils.castView(view, R.id.btnEQ, "field 'btnEQ'", ImageButton.class);
    btnEQBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnEQClick(p0);
      }
    });
    // The track title is bound the same way as the buttons. Its handler takes no argument, so the
    // clicked view is dropped.
    view = Utils.findRequiredView(source, R.id.tvTrackTitle, "field 'tvTrackTitle' and method 'onTextsClick'");
    target.tvTrackTitle = Utils.castView(view, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    tvTrackTitleBound = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onTextsClick receives nothing about the tap, unlike the button handlers, which get the
        // clicked view.
        target.onTextsClick();
      }
    });
    // From here on the views have no listener and so no Bound field. findRequiredViewAsType does
    // the lookup and the cast in one call.
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    target.tvGroupTitle = Utils.findRequiredViewAsType(source, R.id.tvGroupTitle, "field 'tvGroupTitle'", TextView.class);
    target.spectrumView = Utils.findRequiredViewAsType(source, R.id.spectrumView, "field 'spectrumView'", SpectrumView.class);
    // controlsLine, tooltipAnchorCenter and mainControls are kept as plain View with no cast, so
    // any view type with these ids is accepted.
    target.controlsLine = Utils.findRequiredView(source, R.id.controlsLine, "field 'controlsLine'");
    target.vsBackground = Utils.findRequiredViewAsType(source, R.id.vsBackground, "field 'vsBackground'", ViewSwitcher.class);
    target.ivBlurredImage1 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage1, "field 'ivBlurredImage1'", ImageView.class);
    target.ivBlurredImage2 = Utils.findRequiredViewAsType(source, R.id.ivBlurredImage2, "field 'ivBlurredImage2'", ImageView.class);
    target.rvStations = Utils.findRequiredViewAsType(source, R.id.rvStations, "field 'rvStations'", RecyclerView.class);
    target.tooltipAnchorCenter = Utils.findRequiredView(source, R.id.tooltipAnchorCenter, "field 'tooltipAnchorCenter'");
    target.mainControls = Utils.findRequiredView(source, R.id.mainControls, "field 'mainControls'");
  }

  @Override
  public void unbind() {
    DockModeFragment target = this.target;
    // Calling unbind a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means any later call to unbind hits the guard above, even if the
    // nulling below fails partway.
    this.target = null;

    // Nulling every bound field stops the fragment from referencing views of a hierarchy that is
    // being discarded.
    target.btnPlay = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnClose = null;
    target.btnHelp = null;
    target.btnRandom = null;
    target.btnAddToFavorites = null;
    target.btnRemoveFromFavorites = null;
    target.btnEQ = null;
    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.tvGroupTitle = null;
    target.spectrumView = null;
    target.controlsLine = null;
    target.vsBackground = null;
    target.ivBlurredImage1 = null;
    target.ivBlurredImage2 = null;
    target.rvStations = null;
    target.tooltipAnchorCenter = null;
    target.mainControls = null;

    // Listeners are removed through the Bound fields because the fragment's own fields are already
    // null. Removing them also drops each view's captured reference to the fragment.
    btnPlayBound.setOnClickListener(null);
    btnPlayBound = null;
    btnStopBound.setOnClickListener(null);
    btnStopBound = null;
    btnNextBound.setOnClickListener(null);
    btnNextBound = null;
    btnPrevBound.setOnClickListener(null);
    btnPrevBound = null;
    btnCloseBound.setOnClickListener(null);
    btnCloseBound = null;
    btnHelpBound.setOnClickListener(null);
    btnHelpBound = null;
    btnRandomBound.setOnClickListener(null);
    btnRandomBound = null;
    btnAddToFavoritesBound.setOnClickListener(null);
    btnAddToFavoritesBound = null;
    btnRemoveFromFavoritesBound.setOnClickListener(null);
    btnRemoveFromFavoritesBound = null;
    btnEQBound.setOnClickListener(null);
    btnEQBound = null;
    tvTrackTitleBound.setOnClickListener(null);
    tvTrackTitleBound = null;
  }
}
