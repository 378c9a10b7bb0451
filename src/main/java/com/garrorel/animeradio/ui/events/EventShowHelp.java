package com.garrorel.animeradio.ui.events;

/**
 * Posted on EventBus when the user asks for help; the visible screens show their tooltips.
 */
public class EventShowHelp {
}
