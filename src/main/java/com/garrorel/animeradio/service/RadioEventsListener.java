/*
 * Callbacks through which a screen follows the radio service: connecting, song changes, playback
 * start and stop, buffering progress, and a full status report.
 */
package com.garrorel.animeradio.service;

/**
 * The service's events, as RadioHelper hands them over on the main thread.
 */
public interface RadioEventsListener {

    void onStartConnecting(int radioId, String radioTitle);

    void onSongInfo(int radioId, String radioTitle, String songArtist, String songTitle);

    /**
     * streamHandle is what EQSettingsFragment hands to its spectrum view.
     */
    void onStartPlayback(int radioId, int streamHandle, String radioTitle);

    void onBuffering(int percent);

    void onStopPlayback(int radioId, String radioTitle, boolean byError);

    void onBufferStatus(int percent);

    void onLastStatus(boolean isPlaying, int radioId, int streamHandle, String radioTitle, String songArtist, String songTitle);
}
