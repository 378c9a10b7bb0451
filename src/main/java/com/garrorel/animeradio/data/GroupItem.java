/*
 * A named group of radio channels read with Gson: the "stations" key fills the station ids, and
 * the group also holds channel objects plus flags for initial expansion and visibility.
 */
package com.garrorel.animeradio.data;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class GroupItem {
    @SerializedName("stations")
    public int[] stationsIds;
    public ArrayList<RadioChannel> channels = new ArrayList<>();
    public boolean defaultExpanded;
    public String name;
    public boolean isVisible = true;

    public GroupItem(String name, boolean isExpanded) {
        this.name = name;
        this.defaultExpanded = isExpanded;
    }

    /**
     * Scans channels, not stationsIds, comparing ids one by one; an empty list gives false.
     */
    public boolean contain(int channelId) {
        for (RadioChannel ch : channels) {
            if (ch.id == channelId) {
                return true;
            }
        }
        return false;
    }
}
