/*
 * Action names for the sleep timer's broadcasts, each prefixed with the app's package name.
 */
package com.garrorel.animeradio.service;

import com.garrorel.animeradio.Dependence;

/**
 * Broadcasts of the sleep timer.
 */
public class Const {

    public static final String ACTION_FADE_OUT = Dependence.APP_NAME + ".ACTION_FADE_OUT";
    public static final String ACTION_STOP = Dependence.APP_NAME + ".ACTION_STOP";
}
