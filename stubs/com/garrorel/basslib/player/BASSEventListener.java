// Stands in for the player library com.garrorel.basslib (not served): the events BASSMediaPlayer reports.
package com.garrorel.basslib.player;

/**
 * Called on the player's stream thread, or on the thread that calls stop/release.
 */
public interface BASSEventListener {

    void onReleased();

    void onError(int errorCode);

    void onStopPlayback();

    void onInitCompleted(int freq);

    void onStartPlayback(int result);

    void onStartConnecting();

    void onBuffering(int percent);

    void onBufferStatus(int percent);

    /**
     * title is the artist part of the stream title, metainfo the song part.
     */
    void onMetaInfo(String title, String metainfo);

    void onComplete();
}
