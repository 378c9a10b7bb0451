package com.garrorel.animeradio.data;

/**
 * Settings of the built-in playlist. With stationsBeforeGroups, the stations that belong to no
 * group are listed before the groups instead of after them.
 */
public class PlaylistConfig {
    public boolean stationsBeforeGroups;
}
