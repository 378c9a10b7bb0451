// Stands in for the player library com.garrorel.basslib (not served): the equalizer settings.
package com.garrorel.basslib.player.config;

/**
 * Holds the switches the player is given; no sound passes through it here.
 */
public class EQConfig {

    /**
     * Bands of the equalizer (32 Hz to 16 kHz).
     */
    public static final int EQ_LINES = 10;

    boolean useEqualizer = true;
    boolean useCompressor = false;

    public void setUseEqualizer(boolean useEqualizer) {
        this.useEqualizer = useEqualizer;
    }

    public void setUseCompressor(boolean useCompressor) {
        this.useCompressor = useCompressor;
    }
}
