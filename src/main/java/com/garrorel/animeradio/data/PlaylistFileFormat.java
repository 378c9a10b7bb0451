package com.garrorel.animeradio.data;

import java.util.ArrayList;

/**
 * The built-in playlist asset, as JSON read by Gson.
 */
public class PlaylistFileFormat {
    public RadioChannel[] stations;
    public ArrayList<GroupItem> groups;
    public PlaylistConfig config;
}
