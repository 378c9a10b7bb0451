/*
 * Shows each channel of the RadioList singleton as a logo in a RecyclerView, one holder per
 * channel position. The count and each bound channel are read from the singleton on demand, so
 * changes to that list need a matching adapter notification. Holders remember their channel so a
 * temporary bitmap shown by showImage can later be replaced by the logo again through
 * restoreImage.
 */
package com.garrorel.animeradio.adapters;

import android.graphics.Bitmap;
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

public class StationsDockAdapter extends RecyclerView.Adapter<StationsDockAdapter.ViewHolder> {

	@Override
	public int getItemCount() {
		return RadioList.getInstance().getList().size();
	}

	@Override
	public void onBindViewHolder(ViewHolder h, int position) {
		RadioChannel radioChannel = RadioList.getInstance().getList().get(position);
		h.bindView(radioChannel);
	}

	@Override
	public StationsDockAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_station_dock, null);
		return new ViewHolder(v);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.ivImage)
		public ImageView ivImage;
		RadioChannel channel;

		public ViewHolder(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}

		public void bindView(RadioChannel radioChannel) {
			this.channel = radioChannel;
			// The logo is requested at the image view's current measured height, and the channel
			// name serves as the image's accessibility description.
			MyApp.getContext().defaultImageDisplayer.display(AppUtils.getChannelLogo(radioChannel, ivImage.getMeasuredHeight()), ivImage, false);
			ivImage.setContentDescription(radioChannel.name);
		}

		public void showImage(Bitmap bitmap) {
			MyApp.getContext().defaultImageDisplayer.display(bitmap, ivImage, true);
		}

		public void restoreImage() {
			// Does nothing before the first bindView, when no channel is known yet.
			if (channel != null)
				MyApp.getContext().defaultImageDisplayer.display(AppUtils.getChannelLogo(channel, ivImage.getMeasuredHeight()), ivImage, true);
		}
	}
}
