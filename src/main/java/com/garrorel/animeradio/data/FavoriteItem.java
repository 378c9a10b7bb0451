package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per favourite station. The station id is the primary key.
 */
@DatabaseTable(tableName = "favorites")
public class FavoriteItem {
    @DatabaseField(id = true)
    public int id;

    public FavoriteItem(int id) {
        this.id = id;
    }

    /**
     * ORMLite uses this no-argument constructor to build rows when it reads them.
     */
    public FavoriteItem() {
    }
}
