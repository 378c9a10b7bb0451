package com.garrorel.animeradio.service;

import android.graphics.Bitmap;

/**
 * hash is the request the artwork was found for (RadioService.getArtworkInfo() at the time).
 */
public interface ArtworkLoadingCallback {

    void onArtworkLoaded(String hash, Bitmap artwork);
}
