/*
 * Full-screen or embedded dock screen for the radio player: a carousel of stations where centring
 * or tapping a card plays it, with now-playing text, a spectrum view that doubles as a volume
 * control, and a background and button tint taken from the station logo or track artwork.
 * initFragment builds the views through bindUI and then registers a RadioHelper whose
 * RadioEventsListener callbacks drive every later view update. Scroll position, play/stop buttons,
 * images and song text are all refreshed from the shared RadioList singleton's current channel.
 * releaseFragment undoes what initFragment set up, and the channel handle survives recreation
 * through saveState and restoreState.
 */
package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.DefaultChildSelectionListener;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.views.OnSeekChangeListener;
import com.garrorel.animeradio.views.SpectrumView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.TooltipUtils;
import com.garrorel.utils.ViewUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DockModeFragment extends BaseFragment 
{
	private static final String TAG = "DockModeFragment";
	private static final String STATE_IS_FULLSCREEN = "outstate:isFullscreen";
	private static final String STATE_CHANNEL_HANDLE = "outstate:channelHandle";

	@BindView(R.id.btnClose)
	ImageButton btnClose;

	@BindView(R.id.btnHelp)
	ImageButton btnHelp;

	@BindView(R.id.btnAddToFavorites)
	ImageButton btnAddToFavorites;
	
	@BindView(R.id.btnRemoveFromFavorites)
	ImageButton btnRemoveFromFavorites;

	@BindView(R.id.tvStationTitle)
	TextView tvStationTitle;

	@BindView(R.id.tvTrackTitle)
	TextView tvTrackTitle;

	@BindView(R.id.tvGroupTitle)
	TextView tvGroupTitle;

	@BindView(R.id.ivBlurredImage1)
	ImageView ivBlurredImage1;

	@BindView(R.id.ivBlurredImage2)
	ImageView ivBlurredImage2;

	@BindView(R.id.vsBackground)
	ViewSwitcher vsBackground;

	@BindView(R.id.spectrumView)
	SpectrumView spectrumView;

	@BindView(R.id.controlsLine)
	View controlsLine;

	@BindView(R.id.tooltipAnchorCenter)
	View tooltipAnchorCenter;
	
	@BindView(R.id.btnPrev)
	ImageButton btnPrev;

	@BindView(R.id.btnPlay)
	ImageButton btnPlay;
	
	@BindView(R.id.btnNext)
	ImageButton btnNext;
	
	@BindView(R.id.btnRandom)
	ImageButton btnRandom;

	@BindView(R.id.btnStop)
	ImageButton btnStop;

	@BindView(R.id.btnEQ)
	ImageButton btnEQ;

	@BindView(R.id.mainControls)
	View mainControls;

	@BindView(R.id.rvStations)
	RecyclerView rvStations;

	/**
	 * Horizontal carousel showing up to three station cards; its centre-item listener starts
	 * playback of whatever card lands in the middle.
	 */
	private CarouselLayoutManager layoutManager;
	private StationsDockAdapter adapter;
	/**
	 * Card currently showing track artwork; kept so its own image can be restored once artwork
	 * moves to a different card.
	 */
	private StationsDockAdapter.ViewHolder lastViewHolder = null;

	private RadioList radioList = RadioList.getInstance();
	private RadioHelper radioHelper;
	/**
	 * Channel id whose logo last produced the background; updateImages only rebuilds palette and
	 * blur when the current channel id differs from it.
	 */
	private int displayChannelId = -9999;
	/**
	 * Handle given by the radio service in playback events; passed to the spectrum view and kept
	 * across state save and restore.
	 */
	private int channelHandle = 0;

	/**
	 * Used to post the delayed onSongInfo call from onLastStatus back onto the thread that owns
	 * the views.
	 */
	private Handler handler = new Handler();
	private String lastLoadedImage = "";

	/**
	 * Adapter position of the card treated as centre when placing artwork; set by carousel
	 * selection, back-card taps and checkScrollPosition.
	 */
	private int centerItemPosition = 0;

	/**
	 * Stores the flag in the arguments bundle, so isFullscreen can read it again after the system
	 * recreates the fragment.
	 */
	public static Fragment getInstance(boolean isFullscreen)
	{
		Fragment f = new DockModeFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean(STATE_IS_FULLSCREEN, isFullscreen);
		f.setArguments(arguments);
		return f;
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.fragment_dock_mode;
	}

	@Override
	protected void initFragment(Bundle savedInstanceState)
	{
		bindUI();
		// bindUI runs first so that any listener callback already finds every bound view in place.
		radioHelper = new RadioHelper(getContext(), radioEventsListener);
		radioHelper.register(true);

		// Reset before any radio event arrives, so the first updateImages call loads the current
		// channel's background into the new views.
		displayChannelId = -9999;

		// почти фулл-скрин, убираем статус-бар
		if(isFullscreen())
		{
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	protected void releaseFragment()
	{
		spectrumView.stop();
		radioHelper.unregister();

		// Buttons may carry a palette colour from updateBackground, so they are set back to the
		// accent colour on release.
		colorizeButtons(getResources().getColor(R.color.colorAccent));

		if(isFullscreen())
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	protected void restoreState(Bundle state)
	{
		// Takes back the handle from saveState and points the spectrum view at it straight away.
		channelHandle = state.getInt(STATE_CHANNEL_HANDLE);
		spectrumView.setHandle(channelHandle);
	}

	@Override
	protected void saveState(Bundle state)
	{
		state.putInt(STATE_CHANNEL_HANDLE, channelHandle);
	}

	/**
	 * Defaults to true when the argument is missing, so a fragment built without getInstance
	 * behaves as full screen.
	 */
	private boolean isFullscreen()
	{
		return getArguments().getBoolean(STATE_IS_FULLSCREEN, true);
	}

	private void playChannel(RadioChannel channel)
	{
		getBaseActivity().playStream(channel);
	}

	/**
	 * Only starts playback; the carousel is moved later by checkScrollPosition, which the
	 * connecting and status callbacks call.
	 */
	private void playAndScrollStation(RadioChannel channel)
	{
		playChannel(channel);
	}

	private void bindUI()
	{
		if(isFullscreen())
		{
			// если полноэкранный режим, прячем тулбар и панельки плеера
			hideToolbar();
			hideControls();
		}
		else
		{
			// убираем контролы управления радио
			mainControls.setVisibility(View.GONE);
			// убираем кнопку "закрыть"
			btnClose.setVisibility(View.GONE);
			btnHelp.setVisibility(View.GONE);
		}

		colorizeButtons(getResources().getColor(R.color.colorAccent));

		tvTrackTitle.setSelected(true);

		spectrumView.setHandle(channelHandle);
		spectrumView.setOnSeekChangeListener(onSeekChangeListener);
		showToolTips(false);

		// The second constructor argument is passed as true to the carousel library.
		layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);

		layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
		layoutManager.setMaxVisibleItems(3);

		adapter = new StationsDockAdapter();
		rvStations.setLayoutManager(layoutManager);
		rvStations.setHasFixedSize(true);
		rvStations.setAdapter(adapter);
		rvStations.addOnScrollListener(new CenterScrollListener());
		layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener()
		{
			@Override
			public void onCenterItemChanged(final int adapterPosition)
			{
				// The carousel reports -1 when no card is centred; that case must not index the
				// station list.
				if (-1 != adapterPosition)
				{
					// Centre changes while the fragment is hidden do not start playback.
					if(isVisible())
					{
						playChannel(radioList.getList().get(adapterPosition));
						centerItemPosition = adapterPosition;
					}
				}
			}
		});

		DefaultChildSelectionListener.OnCenterItemClickListener clickListener = new DefaultChildSelectionListener.OnCenterItemClickListener()
		{
			@Override
			public void onCenterItemClicked(final RecyclerView recyclerView, final CarouselLayoutManager carouselLayoutManager, final View v)
			{
				btnPlayClick(btnPlay);
			}

			// A tap on a side card plays that card's station directly, without scrolling;
			// scrolling follows once the connecting event arrives.
			@Override
			public void onBackItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v)
			{
				final int position = carouselLayoutManager.getPosition(v);
				if (-1 != position)
				{
					playChannel(radioList.getList().get(position));
					centerItemPosition = position;
				}
			}
		};

		DefaultChildSelectionListener.initCenterItemListener(clickListener, rvStations, layoutManager);

		// Stays hidden until the first onLastStatus has scrolled it to the current station, then
		// fades in.
		rvStations.setVisibility(View.INVISIBLE);

		updateUI();
	}

	/**
	 * Each tooltip carries its own numeric id; hideOthers is false on first bind and true when
	 * help is asked for.
	 */
	private void showToolTips(boolean hideOthers)
	{
		TooltipUtils.showTooltip(getContext(), 201, tooltipAnchorCenter, getString(R.string.tooltip_dock_tap_to_start), Tooltip.Gravity.TOP, hideOthers);
		TooltipUtils.showTooltip(getContext(), 202, tooltipAnchorCenter, getString(R.string.tooltip_dock_swipe), Tooltip.Gravity.BOTTOM, hideOthers);
		TooltipUtils.showTooltip(getContext(), 203, tvTrackTitle, getString(R.string.tooltip_history), Tooltip.Gravity.CENTER, hideOthers);
		TooltipUtils.showTooltip(getContext(), 204, spectrumView, getString(R.string.tooltip_spectrum_volume), Tooltip.Gravity.CENTER, hideOthers);
	}

	/**
	 * Scrolls only when the current channel is in the list, inside the adapter's range and not
	 * already centred; smooth scrolling is used for connecting, a jump for initial status. For
	 * example, with the current channel at index 5 and centre at 2, it scrolls to 5.
	 * centerItemPosition takes idx even when it is -1 or no scroll happens.
	 */
	private void checkScrollPosition(boolean needSmooth)
	{
		int idx = radioList.getList().indexOf(radioList.getCurrentChannel());
		if(idx >= 0 && layoutManager.getCenterItemPosition() != idx && idx < layoutManager.getItemCount())
		{
			if(needSmooth)
				rvStations.smoothScrollToPosition(idx);
			else
				layoutManager.scrollToPosition(idx);
		}
		centerItemPosition = idx;
	}

	/**
	 * Exactly one of the two favourite buttons is visible, chosen by the current channel's
	 * isFavorite flag.
	 */
	private void updateUI()
	{
		tvGroupTitle.setText(radioList.getGroupName(radioList.getCurrentChannel()));
		btnAddToFavorites.setVisibility(radioList.getCurrentChannel().isFavorite ? View.GONE : View.VISIBLE);
		btnRemoveFromFavorites.setVisibility(radioList.getCurrentChannel().isFavorite ? View.VISIBLE : View.GONE);
	}

	private void updateImages()
	{
		if(displayChannelId != radioList.getCurrentChannel().id)
		{
			displayChannelId = radioList.getCurrentChannel().id;
			// The logo is asked for with the value 100 and may be null, in which case
			// updateBackground returns without changing anything.
			Bitmap bitmap = AppUtils.getChannelLogo(radioList.getCurrentChannel(), 100);
			updateBackground(bitmap, radioList.getCurrentChannel().logo);
		}
	}

	@OnClick(R.id.btnRandom)
	public void onBtnRandomClick(View v)
	{
		playAndScrollStation(radioList.getRandomChannel());
	}

	@OnClick(R.id.btnHelp)
	public void btnHelpClick(View v)
	{
		showToolTips(true);
	}

	@OnClick(R.id.btnEQ)
	public void btnEQClick(View v)
	{
		if (!isFragmentVisible(EQSettingsFragment.class))
			showFragment(EQSettingsFragment.getInstance(), true);
		else
			navigateUp();
	}

	@OnClick(R.id.btnClose)
	public void btnCloseClick(View v)
	{
		navigateUp();
	}

	/**
	 * After changing the flag, updateUI swaps which favourite button shows.
	 */
	@OnClick(R.id.btnAddToFavorites)
	public void btnAddToFavoritesClick(View v)
	{
		radioList.setChannelFavorite(radioList.getCurrentChannel().id, true);
		updateUI();
	}

	@OnClick(R.id.btnRemoveFromFavorites)
	public void btnRemoveFromFavoritesClick(View v)
	{
		radioList.setChannelFavorite(radioList.getCurrentChannel().id, false);
		updateUI();
	}

	@OnClick(R.id.btnPrev)
	public void btnPrevClick(View v)
	{
		playAndScrollStation(radioList.getPrevChannel());
	}

	@OnClick(R.id.btnPlay)
	public void btnPlayClick(View v)
	{
		playChannel(radioList.getCurrentChannel());
	}

	/**
	 * Opens the menu for the newest history entry, and does nothing while history is empty.
	 */
	@OnClick({R.id.tvTrackTitle, R.id.tvStationTitle})
	public void onTextsClick()
	{
		if(radioList.getHistory().size() > 0)
			HistoryFragment.showHistoryItemMenu(getContext(), radioList.getLastHistoryItem());
	}

	@OnClick(R.id.btnNext)
	public void btnNextClick(View v)
	{
		playAndScrollStation(radioList.getNextChannel());
	}

	@OnClick(R.id.btnStop)
	public void btnStopClick(View v)
	{
		getBaseActivity().stopChannel();
	}

	/**
	 * The light swatch tints texts, spectrum peaks and buttons, and the dark swatch tints spectrum
	 * bars and the controls line; either is skipped when the palette yields none. The switcher
	 * then flips to its other child while the matching image view gets the blurred bitmap, so each
	 * call alternates between the two image views.
	 */
	private void updateBackground(Bitmap bitmap, String path)
	{
		if(bitmap == null || !isVisible())
			return;

		Palette p = Palette.from(bitmap).generate();

		Palette.Swatch s = AppUtils.getLightSwatch(p);
		if(s != null)
		{
			tvStationTitle.setTextColor(s.getRgb());
			tvTrackTitle.setTextColor(s.getRgb());
			tvGroupTitle.setTextColor(s.getRgb());
			spectrumView.setPeaksColor(s.getRgb());
			colorizeButtons(s.getRgb());
		}

		s = AppUtils.getDarkSwatch(p);
		if(s != null)
		{
			spectrumView.setBarsColor(s.getRgb());
			controlsLine.setBackgroundColor(s.getRgb());
		}

		if(vsBackground.getDisplayedChild() == 0)
		{
			vsBackground.showNext();
			ivBlurredImage2.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, path));
		}
		else
		{
			vsBackground.showPrevious();
			ivBlurredImage1.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, path));
		}
	}

	/**
	 * A null or empty station title leaves the station text as it is, as onBuffering relies on.
	 * Track text equal to the shown text, ignoring case, returns early without setting it again;
	 * null or empty track text shows the default song string. For example, onStopPlayback passes
	 * "" and the track line becomes the default song string unless it is already blank.
	 */
	private void updateSongName(String stationTitle, String text)
	{
		if(!isVisible())
			return;

		if(!TextUtils.isEmpty(stationTitle))
			tvStationTitle.setText(stationTitle);

		if(tvTrackTitle.getText().toString().equalsIgnoreCase(text))
			return;

		if(!TextUtils.isEmpty(text))
			tvTrackTitle.setText(text);
		else
			tvTrackTitle.setText(getString(R.string.default_song));
	}

	/**
	 * Has no effect outside full screen, where the buttons keep their own drawables.
	 */
	private void colorizeButtons(int color)
	{
		if (isFullscreen())
		{
			btnStop.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_stop), color));
			btnPlay.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_play), color));
			btnPrev.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_prev), color));
			btnNext.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_next), color));
			btnRandom.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_shuffle), color));
			btnEQ.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_equalizer), color));
			btnClose.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_close), color));
			btnHelp.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_help), color));
			btnAddToFavorites.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_favorite_outline), color));
			btnRemoveFromFavorites.setImageDrawable(ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_favorite), color));
		}
	}

	/**
	 * Dragging on the spectrum view applies volume live through changeEQ with -3; only a finished
	 * drag saves the value to preferences under pref_eq_volume.
	 */
	private OnSeekChangeListener onSeekChangeListener = new OnSeekChangeListener()
	{
		@Override
		public void onSeekChanged(SpectrumView spectrumView, float volume)
		{
			RadioHelper.changeEQ(getContext(), -3, volume);
		}

		@Override
		public void onSeekComplete(SpectrumView spectrumView, float volume)
		{
			RadioHelper.changeEQ(getContext(), -3, volume);
			Prefs.getPrefs().edit().putFloat("pref_eq_volume", volume).apply();
		}
	};

	private RadioEventsListener radioEventsListener = new RadioEventsListener()
	{
		@Override
		public void onLastStatus(boolean isRadioPlaying, final int channelID, final int handle, String radioName, final String nowPlayingArtist, final String nowPlaying)
		{
			channelHandle = handle;
			if(isVisible())
			{
				checkScrollPosition(false);

				// First status after binding: the carousel is made visible at alpha 0 and animated
				// to 1 over 500 ms.
				if (rvStations.getVisibility() == View.INVISIBLE)
				{
					rvStations.setAlpha(0f);
					rvStations.animate().alpha(1f).setDuration(500);
					rvStations.setVisibility(View.VISIBLE);
				}

				if(isRadioPlaying)
				{
					btnPlay.setVisibility(View.GONE);
					btnStop.setVisibility(View.VISIBLE);
				}
				else
				{
					btnPlay.setVisibility(View.VISIBLE);
					btnStop.setVisibility(View.GONE);
				}

				updateImages();
				// Song info goes through a 10 ms post and runs after the remaining updates in this
				// block, with the current channel's name standing in for radioName.
				handler.postDelayed(() -> onSongInfo(channelID, radioList.getCurrentChannel().name, nowPlayingArtist, nowPlaying), 10);
				spectrumView.setHandle(channelHandle);
				updateUI();
			}
		}

		@Override
		public void onStartPlayback(int channelID, int handle, String radioName)
		{
			channelHandle = handle;
			if(isVisible())
			{
				btnPlay.setVisibility(View.GONE);
				btnStop.setVisibility(View.VISIBLE);
				updateImages();
				spectrumView.setHandle(channelHandle);
				updateUI();
			}
		}

		@Override
		public void onStartConnecting(int channelID, String radioName)
		{
			// Spectrum and scroll are updated before the visibility check, so they happen even
			// while the fragment is hidden.
			spectrumView.startConnecting();
			checkScrollPosition(true);

			if(isVisible())
			{
				updateSongName(radioList.getCurrentChannel().name, getString(R.string.connecting_to_stream));
				btnPlay.setVisibility(View.GONE);
				btnStop.setVisibility(View.VISIBLE);
				updateImages();
				updateUI();
			}
		}

		@Override
		public void onStopPlayback(int channelID, String errString, boolean isAutoPlayNext)
		{
			if(isVisible())
			{
				btnPlay.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.GONE);
				// The error string takes the station-title slot; being non-empty, it replaces the
				// station name.
				updateSongName(errString, "");
			}
		}

		@Override
		public void onSongInfo(int channelID, String radioName, String nowPlayingArtist, String nowPlaying)
		{
			if(isVisible())
			{
				// The artwork path from RadioService is both the lookup key for ArtworkLoader and,
				// with _bg appended, the key for the blurred background.
				updateSongName(radioName, RadioService.getLastSongInfo(nowPlayingArtist, nowPlaying));
				String path = RadioService.getArtworkInfo();
				Bitmap image = ArtworkLoader.getImage(path, null);
				if(image != null)
				{
					StationsDockAdapter.ViewHolder holder = (StationsDockAdapter.ViewHolder) rvStations.findViewHolderForAdapterPosition(centerItemPosition);
					if(holder != null)
					{
						// When the centre card has changed since the last artwork, the old card
						// gets its own image back before the new one shows artwork.
						if(holder != lastViewHolder && lastViewHolder != null)
							lastViewHolder.restoreImage();

						lastViewHolder = holder;
						lastViewHolder.showImage(image);
					}

					updateBackground(image, path + "_bg");
				}
			}
		}

		@Override
		public void onBuffering(int percent)
		{
			if(isVisible())
				updateSongName(null, getString(R.string.buffering) + " " + percent + '%');
		}

		@Override
		public void onBufferStatus(int percent)
		{
		}
	};

	/**
	 * Help requests posted on the event bus are handled on the main thread and show every tooltip,
	 * hiding others, only while the fragment is visible.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventShowHelp event)
	{
		if(isVisible())
		{
			showToolTips(true);
		}
	}

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Returns the library's empty extras instead of the fragment's default ones.
		return CreationExtras.Empty.INSTANCE;
	}
}
