/*
 * Feeds the track history held by the RadioList singleton into a sticky-header list. Every row
 * reads the shared history by position, so the adapter keeps no copy and shows whatever the list
 * holds when a view is requested. Each row's header id sorts it into favorites, songs played
 * within the last hour, or all other tracks, and the header view turns that id into a title.
 * Tapping a row's toggle goes through the listener field, which updates the singleton and calls
 * notifyDataSetChanged so rows, icons and headers are rebuilt.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.CustomResources;
import com.garrorel.utils.ViewUtils;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.DateFormat;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long LAST_SONGS_TIME = 1000 * 60 * 60;

    private final Drawable unfavorite;
    private final Drawable favorite;

    DateFormat timeFormat, dateFormat;
    Context context;

    public HistoryAdapter(Context context) {
        this.context = context;
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CustomResources customResources = new CustomResources(context.getResources());

        // Both icons are tinted once here with the active station color and shared by every row,
        // instead of being tinted on each bind.
        unfavorite = ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_action_favorite_outline), customResources.getColor(R.color.color_station_active));
        favorite = ViewUtils.colorizeDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_action_favorite), customResources.getColor(R.color.color_station_active));
    }

    /**
     * Writes the new favorite flag to the singleton first, then refreshes; without the refresh the
     * row keeps its old icon and header until the list redraws for another reason.
     */
    SongSetFavoriteListener listener = new SongSetFavoriteListener() {
        @Override
        public void setFavorite(HistoryItem item, boolean favorite) {
            RadioList.getInstance().setHistoryItemFavorite(item, favorite);
            HistoryAdapter.this.notifyDataSetChanged();
        }
    };

    LayoutInflater inflater;

    @Override
    public int getCount() {
        return RadioList.getInstance().getHistory().size();
    }

    @Override
    public HistoryItem getItem(int pos) {
        return RadioList.getInstance().getHistory().get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Position doubles as id, so an item's id changes when the history shifts.
        return pos;
    }

    private boolean isInLasts(long time) {
        // Strictly less than one hour: an item from 30 minutes ago gives 1,800,000 < 3,600,000 and
        // counts, while one from exactly 60 minutes ago does not.
        return System.currentTimeMillis() - time < LAST_SONGS_TIME;
    }


    private final static int HEADER_FAVORITE = 0;
    private final static int HEADER_LAST = 1;
    private final static int HEADER_OTHER = 2;

    @Override
    public long getHeaderId(int pos) {
        final HistoryItem track = getItem(pos);

        // Favorite wins over recency, so a favorite played five minutes ago still gets
        // HEADER_FAVORITE; a null item falls through to HEADER_OTHER.
        if (track != null) {
            if (track.isFavorite)
                return HEADER_FAVORITE;
            if (isInLasts(track.time))
                return HEADER_LAST;
        }

        return HEADER_OTHER;
    }

    @Override
    public View getHeaderView(int pos, View convertView, ViewGroup parent) {
        View view;
        HeaderViewHolder h;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_header_songs, null);
            h = new HeaderViewHolder(view);
            view.setTag(h);
        } else {
            view = convertView;
            h = (HeaderViewHolder) view.getTag();
        }

        h.bindView(getItem(pos), pos);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_track, null);
            h = new ViewHolder(view);
            view.setTag(h);
        } else {
            view = convertView;
            h = (ViewHolder) view.getTag();
        }

        h.bindView(getItem(position), position);

        return view;
    }

    class HeaderViewHolder {
        @BindView(R.id.tvHeaderTitle)
        TextView tvHeaderTitle;

        public HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        public void bindView(HistoryItem track, final int pos) {
            tvHeaderTitle.setTextColor(context.getResources().getColor(R.color.color_station_active));

            // The title is picked by recomputing the header id for the position, so it matches the
            // grouping getHeaderId reports.
            final int id = (int) getHeaderId(pos);
            switch (id) {
                case HEADER_FAVORITE: {
                    tvHeaderTitle.setText(R.string.favorites);
                    break;
                }
                case HEADER_LAST: {
                    tvHeaderTitle.setText(R.string.last_songs);
                    break;
                }
                case HEADER_OTHER: {
                    tvHeaderTitle.setText(R.string.tracks);
                    break;
                }
            }
        }
    }


    class ViewHolder {
        @BindView(R.id.ivFavorite)
        ImageView ivFavorite;
        @BindView(R.id.tvListTrackTitle)
        TextView tvListTrackTitle;
        @BindView(R.id.tvListStationTitle)
        TextView tvListStationTitle;
        @BindView(R.id.tvTime)
        TextView tvTime;
        View view;
        HistoryItem item;

        public ViewHolder(View view) {
            this.view = view;
            ButterKnife.bind(this, view);
        }

        public void bindView(HistoryItem item, int pos) {
            // The item is remembered so the toggle button knows which history entry to flip.
            this.item = item;

            ivFavorite.setImageDrawable(item.isFavorite ? favorite : unfavorite);

            tvListTrackTitle.setText(item.artist + " - " + item.track);
            tvListTrackTitle.setTextColor(context.getColor(R.color.color_station_name));
            tvListStationTitle.setTextColor(context.getColor(R.color.color_station_name));
            tvTime.setTextColor(context.getColor(R.color.color_station_active));

            // The station may be absent from the channel list; the text is then cleared so a
            // recycled row does not keep another station's name.
            RadioChannel channel = RadioList.getInstance().getChannel(item.stationId);
            if (channel != null)
                tvListStationTitle.setText(channel.name);
            else
                tvListStationTitle.setText("");

            // Recent songs show only a clock time and older ones only a date, both in the device's
            // locale formats set up in the constructor.
            if (isInLasts(item.time))
                tvTime.setText(timeFormat.format(new Date(item.time)));
            else
                tvTime.setText(dateFormat.format(new Date(item.time)));
        }

        @OnClick
        public void btnToggleFavoriteClick(View v) {
            // Passes the inverse of the current flag, so each tap toggles the item between
            // favorite and not.
            listener.setFavorite(item, !item.isFavorite);
        }

    }


}
