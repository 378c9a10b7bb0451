package com.garrorel.animeradio.views;

/**
 * Receives the value a drag on a SpectrumView sets, in 0.01..1: while the finger moves, and once
 * more when it is lifted.
 */
public interface OnSeekChangeListener {

    void onSeekChanged(SpectrumView spectrumView, float value);

    void onSeekComplete(SpectrumView spectrumView, float value);
}
