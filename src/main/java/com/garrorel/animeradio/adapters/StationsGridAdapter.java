/*
 * Adapts the RadioList singleton's channels to a RecyclerView grid of logos. onCreateViewHolder
 * inflates the grid cell and lets ButterKnife bind its image view; onBindViewHolder looks up the
 * channel at the position and loads its logo straight into the holder's image, sized to the view's
 * measured height.
 */
package com.garrorel.animeradio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;

public class StationsGridAdapter extends RecyclerView.Adapter<StationsGridAdapter.ViewHolder> {

	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public void onBindViewHolder(ViewHolder h, int position) {
		RadioChannel radioChannel = RadioList.getInstance().getList().get(position);

		MyApp.getContext().defaultImageDisplayer.display(AppUtils.getChannelLogo(radioChannel, h.ivImage.getMeasuredHeight()), h.ivImage, false);
	}

	@Override
	public StationsGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_station_grid, null);
		return new ViewHolder(v);
	}

	/**
	 * The holder keeps only the image view; unlike the dock holder it does not remember its
	 * channel.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.ivImage)
		public ImageView ivImage;

		public ViewHolder(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}
	}
}
