package com.garrorel.animeradio;

/**
 * Names that depend on the app's package.
 */
public class Dependence {
    /**
     * Prefix of every RadioService action and event.
     */
    public static final String APP_NAME = "com.garrorel.animeradio";
}
