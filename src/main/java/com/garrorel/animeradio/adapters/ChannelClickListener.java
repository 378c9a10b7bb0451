package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.RadioChannel;

/**
 * What a station row of StationsListAdapter reports: a tap, a long press and a change of its
 * favorite star.
 */
public interface ChannelClickListener {

    void onClick(RadioChannel channel);

    void onLongClick(RadioChannel channel);

    void setFavorite(RadioChannel channel, boolean isFavorite);
}
