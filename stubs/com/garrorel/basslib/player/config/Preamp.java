// Stands in for the player library com.garrorel.basslib (not served): the preamplifier settings.
package com.garrorel.basslib.player.config;

/**
 * Holds the values the player is given; no sound passes through it here.
 */
public class Preamp {

    float gain;
    boolean usePreamp = true;

    public void updatePreAmp(float gain) {
        this.gain = gain;
    }

    public void setUsePreamp(boolean usePreamp) {
        this.usePreamp = usePreamp;
    }
}
