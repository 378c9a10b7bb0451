package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One played song. RadioList orders the table by the columns time and isFavorite.
 */
@DatabaseTable(tableName = "history")
public class HistoryItem {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String artist;
    @DatabaseField
    public String track;
    @DatabaseField
    public int stationId;
    /**
     * When the song was recorded, in milliseconds since the epoch.
     */
    @DatabaseField(columnName = "time")
    public long time;
    @DatabaseField(columnName = "isFavorite")
    public boolean isFavorite;

    public HistoryItem(String artist, String track, int stationId, long time, boolean isFavorite) {
        this.artist = artist;
        this.track = track;
        this.stationId = stationId;
        this.time = time;
        this.isFavorite = isFavorite;
    }

    /**
     * ORMLite uses this no-argument constructor to build rows when it reads them.
     */
    public HistoryItem() {
    }
}
