// Stands in for the player library com.garrorel.basslib (not served): the player's settings.
package com.garrorel.basslib.player.config;

public class BASSConfig {

    /**
     * User-Agent sent with the stream request; null sends the player's own.
     */
    public final String netAgent;
    /**
     * Output device buffer, ms. Kept: nothing is played out here.
     */
    public final int devBufferLength;
    /**
     * Network buffer, ms of audio; playback starts once 75% of it is filled.
     */
    public final int netBufferLength;
    public final int freq;
    /**
     * A stream that sends nothing for this long, ms, is broken (also the connect timeout).
     */
    public final int netStuckTimeout;
    /**
     * Kept: nothing is decoded here.
     */
    public final boolean floatDsp;

    public BASSConfig(String netAgent, int devBufferLength, int netBufferLength, int freq,
                      int netStuckTimeout, boolean floatDsp) {
        this.netAgent = netAgent;
        this.devBufferLength = devBufferLength;
        this.netBufferLength = netBufferLength;
        this.freq = freq;
        this.netStuckTimeout = netStuckTimeout;
        this.floatDsp = floatDsp;
    }
}
