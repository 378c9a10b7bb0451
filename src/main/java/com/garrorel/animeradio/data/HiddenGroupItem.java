/*
 * ORMLite row in table hidden_groups keyed by group name, so each hidden group is stored once.
 */
package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "hidden_groups")
public class HiddenGroupItem {
    @DatabaseField(id = true)
    public String name;

    public HiddenGroupItem(String group) {
        this.name = group;
    }

    /**
     * ORMLite needs a no-argument constructor to build rows it reads back.
     */
    public HiddenGroupItem() {
    }
}
