/*
 * Supplies an ExpandableListView with radio stations grouped as held by the shared RadioList. Each
 * group becomes a header row and each of its channels becomes a station row, both built through
 * view holders kept in the recycled view's tag. Playback state lives in three fields: the
 * connecting channel id, the playing channel id and whether playback is active. setConnecting and
 * setPlaying change these fields and then call notifyDataSetChanged, so every visible row rebinds
 * and recomputes its highlight, status text and icons. Taps and long presses on a row and its
 * favorite button go to the ChannelClickListener given at construction.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.ViewUtils;

import java.util.Locale;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class StationsListAdapter extends BaseExpandableListAdapter {

    private static final int HEADER_FAVORITE = 0;
    private static final int HEADER_CUSTOM = 1;
    private static final int HEADER_OTHER = 2;

    private final Animation connectingAnim;
    /**
     * Icons are loaded once in the constructor and reused for every row, passing through
     * ViewUtils.colorizeDrawable each time a row binds.
     */
    private final Drawable unfavorite;
    private final Drawable favorite;
    private final Drawable expandLess;
    private final Drawable expandMore;
    private final Drawable actionPlay;
    private final Drawable actionMore;

    /**
     * Every count and item is read from the shared RadioList on each call, and the adapter keeps
     * no list of its own, so notifyDataSetChanged is what makes rows follow a changed list.
     */
    private RadioList radioList = RadioList.getInstance();
    private Context context;
    /**
     * Both channel ids start at -1, and setPlaying puts connectingChannelId back to -1;
     * currentPlaybackChannelId changes only through setPlaying.
     */
    private int currentPlaybackChannelId = -1;
    private boolean isPlaying = false;
    private int connectingChannelId = -1;

    LayoutInflater inflater;
    ChannelClickListener listener;
    boolean showBitrate;

    /**
     * Fills its bounds with a rounded rectangle whose corner radius is half its height. This draws
     * a pill behind the connecting row or the playing row.
     */
    public static class SelectedBackgroundDrawable extends Drawable {

        public SelectedBackgroundDrawable(int fillColor) {
            this.fillColor = fillColor;
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
        }

        private final int fillColor;
        private final Paint fillPaint;
        private float cornerRadius;
        private final RectF rect1 = new RectF();
        private final RectF rect2 = new RectF();

        @Override
        public void draw(Canvas canvas) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, fillPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The radius follows the bounds; for example, bounds 300 wide and 60 high give radius
            // 30, so each short end is a full semicircle.
            cornerRadius = bounds.height() / 2f;

            rect1.set(0, 0, bounds.width(), bounds.height());
            rect2.set(bounds.width() - bounds.height(), 0, bounds.width(), bounds.height());
        }
    }

    public StationsListAdapter(Context ctx,
                               boolean showBitrate,
                               ChannelClickListener listener) {
        super();
        this.listener = listener;
        this.context = ctx;
        this.showBitrate = showBitrate;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.connectingAnim = AnimationUtils.loadAnimation(ctx, R.anim.picture_zoom);

        unfavorite = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_favorite_outline);
        favorite = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_favorite);
        expandLess = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_expand_less);
        expandMore = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_expand_more);
        actionPlay = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_play);
        actionMore = AppCompatResources.getDrawable(ctx, R.drawable.ic_action_more);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes the groups list and then that group's channels; a position outside either list
        // throws from the list.
        return radioList.getGroups().get(groupPosition).channels.get(childPosition);
    }

    /**
     * Takes an id as returned by getChildId and narrows the long to int for RadioList.getChannel.
     */
    public RadioChannel getChildById(long id) {
        return radioList.getChannel((int) id);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are channel ids, not positions, so a station row keeps its id when its
        // position changes, in line with hasStableIds returning true.
        return ((RadioChannel) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated, and gets a new holder stored as its tag, only when there is no view
        // to recycle. Otherwise the tag's holder is reused and rebound, so bindView must set each
        // property it touches in every branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_station, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RadioChannel channel = (RadioChannel) getChild(groupPosition, childPosition);
        viewHolder.bindView(channel);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return radioList.getGroups().get(groupPosition).channels.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return radioList.getGroups().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return radioList.getGroups().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are simply the group positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header, null);
            headerViewHolder = new HeaderViewHolder(convertView);
            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }

        GroupItem gi = (GroupItem) getGroup(groupPosition);
        headerViewHolder.bindView(gi, isExpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds one station row's views and the channel last bound to it. The click handlers read that
     * field, so they act on whichever station the recycled row currently shows.
     */
    class ViewHolder {

        @BindView(R.id.ivListImage)
        ImageView ivListImage;
        @BindView(R.id.ivFavorite)
        ImageView ivFavorite;
        @BindView(R.id.tvListStationTitle)
        TextView tvStationTitle;
        @BindView(R.id.tvListStationUrl)
        TextView tvListStationUrl;
        @BindView(R.id.tvBitrate)
        TextView tvBitrate;
        @BindView(R.id.selected)
        View selected;
        @BindView(R.id.btnToggleFavorite)
        View btnToggleFavorite;
        @BindView(R.id.listItem)
        View listItem;

        RadioChannel channel;

        @OnClick
        public void btnToggleFavoriteClick(View v) {
            // A tap only adds a favorite. On a station that is already a favorite it shows a hint
            // toast, and removal is left to the long press.
            if (channel.isFavorite) {
                Toast.makeText(getContext(), R.string.fav_remove_hint, Toast.LENGTH_SHORT).show();
            } else {
                listener.setFavorite(channel, true);
            }
        }

        @OnLongClick
        public boolean btnToggleFavoriteLongClick(View v) {
            // The long press toggles in both directions. Returning true consumes the press, so the
            // tap handler does not also run.
            listener.setFavorite(channel, !channel.isFavorite);
            return true;
        }

        @OnClick
        public void onItemClick(View v) {
            listener.onClick(channel);
        }

        @OnLongClick
        public boolean onItemLongClick(View v) {
            listener.onLongClick(channel);
            return true;
        }

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        public void bindView(final RadioChannel channel) {
            this.channel = channel;

            // The delegate is replaced on each bind and captures this channel, so spoken text
            // follows the row's current station. The name is iconText when non-empty and otherwise
            // name, lowercased with the root locale; when both are empty, the no_name string is
            // spoken.
            ViewCompat.setAccessibilityDelegate(listItem, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String stationName = channel.iconText.isEmpty() ? channel.name : channel.iconText;
                    stationName = stationName.toLowerCase(Locale.ROOT);
                    if (stationName.isEmpty()) {
                        stationName = getContext().getString(R.string.no_name);
                    }
                    info.setContentDescription(stationName);
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK, host.getContext().getString(R.string.tooltip_play_station)));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, host.getContext().getString(R.string.tooltip_show_menu)));
                }
            });

            if (showBitrate) {
                tvBitrate.setVisibility(View.VISIBLE);
            } else {
                tvBitrate.setVisibility(View.GONE);
            }

            this.tvStationTitle.setText(channel.name);
            // The second line shows the connecting text for the channel being connected. Otherwise
            // it shows site, falling back to stream when site is null or empty.
            if (channel.id == connectingChannelId) {
                tvListStationUrl.setText(R.string.connecting_to_stream);
            } else {
                if (TextUtils.isEmpty(channel.site)) {
                    tvListStationUrl.setText(channel.stream);
                } else {
                    tvListStationUrl.setText(channel.site);
                }
            }

            if (!TextUtils.isEmpty(channel.bitrate)) {
                // Removes every "000" from the bitrate string, so "128000" becomes "128" and is
                // shown followed by the kbps string. A value without "000" is shown as is.
                String br = channel.bitrate.contains("000") ? channel.bitrate.replace("000", "") : channel.bitrate;
                tvBitrate.setText(br + " " + getContext().getString(R.string.kbps));
            } else {
                tvBitrate.setText("");
            }

            ivFavorite.setImageDrawable(ViewUtils.colorizeDrawable(channel.isFavorite ? favorite : unfavorite, getContext().getResources().getColor(R.color.color_station_active)));

            btnToggleFavorite.setContentDescription(channel.isFavorite ?
                    getContext().getString(R.string.remove_from_favorites)
                    : getContext().getString(R.string.add_to_favorites));

            // Normal colors are set first because a recycled row may still carry the active colors
            // of an earlier channel; the playing branch below overrides them.
            tvStationTitle.setTextColor(getContext().getResources().getColor(R.color.color_station_name));
            tvListStationUrl.setTextColor(getContext().getResources().getColor(R.color.color_station_name));
            tvBitrate.setTextColor(getContext().getResources().getColor(R.color.color_station_active));

            // The pill shows on the connecting channel at any time, and on the current channel
            // only while playing. All other rows clear the background, so a recycled row loses a
            // stale highlight.
            if (channel.id == connectingChannelId ||
                    (isPlaying && channel.id == currentPlaybackChannelId)) {
                selected.setBackground(new SelectedBackgroundDrawable(getContext().getResources().getColor(R.color.color_controls_bg)));
            } else {
                selected.setBackground(null);
            }

            // The last argument to updateImageView is true only for the channel playing now; every
            // other case passes false. The requested logo size is the view's current width, which
            // is 0 until the view has been laid out.
            if (isPlaying) {
                if (channel.id == currentPlaybackChannelId) {
                    this.tvStationTitle.setTextColor(getContext().getResources().getColor(R.color.color_station_active));
                    tvListStationUrl.setTextColor(getContext().getResources().getColor(R.color.color_station_active));
                    ImageViewUtils.updateImageView(ivListImage,
                            AppUtils.getChannelLogo(this.channel, ivListImage.getWidth()),
                            this.channel.id,
                            true);
                } else {
                    ImageViewUtils.updateImageView(ivListImage,
                            AppUtils.getChannelLogo(this.channel, ivListImage.getWidth()),
                            this.channel.id,
                            false);
                }
            } else {
                ImageViewUtils.updateImageView(ivListImage,
                        AppUtils.getChannelLogo(this.channel, ivListImage.getWidth()),
                        this.channel.id,
                        false);
            }
        }
    }

    /**
     * Holds one group header's views; the root view is kept so the accessibility delegate can be
     * attached to the whole header.
     */
    class HeaderViewHolder {

        @BindView(R.id.tvHeaderTitle)
        TextView tvHeaderTitle;
        @BindView(R.id.ivExpand)
        ImageView ivExpand;
        @BindView(R.id.tvCount)
        TextView tvCount;
        @BindView(R.id.ivPlay)
        ImageView ivPlay;
        View view;

        public HeaderViewHolder(View view) {
            this.view = view;
            ButterKnife.bind(this, view);
        }

        public void bindView(final GroupItem groupItem, final boolean isExpanded) {

            ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The expanded state picks one of two format strings, each filled with the
                    // group name and its channel count.
                    info.setContentDescription(getContext().getString(isExpanded ? R.string.talkback_category_expanded : R.string.talkback_category_collapsed, groupItem.name, groupItem.channels.size()));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK, host.getContext().getString(R.string.tooltip_category_click)));
                }
            });

            tvHeaderTitle.setText(groupItem.name);
            tvHeaderTitle.setTextColor(getContext().getResources().getColor(R.color.color_station_active));
            tvCount.setText(String.valueOf(groupItem.channels.size()));
            tvCount.setTextColor(getContext().getResources().getColor(R.color.color_station_active));

            // Shows the expandLess icon while the group is open and expandMore while it is closed.
            ivExpand.setImageDrawable(ViewUtils.colorizeDrawable(isExpanded ? expandLess : expandMore,
                    getContext().getResources().getColor(R.color.color_station_active)));

            // The marker shows on a group that holds either the current playback channel or the
            // connecting one. While playback is active it shows the play icon, and otherwise the
            // more icon. contain is called with -1 whenever either id is unset.
            if (groupItem.contain(currentPlaybackChannelId) || groupItem.contain(connectingChannelId)) {
                ivPlay.setVisibility(View.VISIBLE);
                if (isPlaying) {
                    ivPlay.setImageDrawable(ViewUtils.colorizeDrawable(actionPlay,
                            getContext().getResources().getColor(R.color.color_station_active)));
                } else {
                    ivPlay.setImageDrawable(ViewUtils.colorizeDrawable(actionMore,
                            getContext().getResources().getColor(R.color.color_station_active)));
                }
            } else {
                ivPlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the connecting id changes here; isPlaying and the current channel keep their values, so
     * a row that was playing stays highlighted beside the connecting one until setPlaying runs.
     */
    public void setConnecting(int channelToConnect) {
        connectingChannelId = channelToConnect;
        notifyDataSetChanged();
    }

    /**
     * Clears the connecting state and records playback. The channel id is kept even when playing
     * is false, so that channel's group header still shows the marker, with the more icon instead
     * of the play icon.
     */
    public void setPlaying(boolean playing, int channelId) {
        connectingChannelId = -1;
        isPlaying = playing;
        currentPlaybackChannelId = channelId;
        notifyDataSetChanged();
    }

    private Context getContext() {
        return context;
    }
}
