package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.HistoryItem;

/**
 * Receives a history row's favourite toggle from HistoryAdapter.
 */
public interface SongSetFavoriteListener {
    void setFavorite(HistoryItem item, boolean favorite);
}
