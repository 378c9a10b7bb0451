/*
 * Opens stable.db at version 1 and creates the favourites, hidden-groups and history tables when
 * the database is first made. Callers get one typed DAO per table, keyed by Integer for favourites
 * and history and by String for hidden groups. Two history cleanups build ORMLite delete
 * statements whose SQL errors are printed rather than thrown.
 */
package com.garrorel.animeradio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrorel.animeradio.data.FavoriteItem;
import com.garrorel.animeradio.data.HiddenGroupItem;
import com.garrorel.animeradio.data.HistoryItem;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database of what the user keeps: favourite stations, hidden groups and the song history.
 */
public class DatabaseHelperStable extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "stable.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelperStable(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FavoriteItem.class);
            TableUtils.createTable(connectionSource, HiddenGroupItem.class);
            TableUtils.createTable(connectionSource, HistoryItem.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed table creation surfaces as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Version 1 is the only schema so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<FavoriteItem, Integer> getFavoritesDao() throws SQLException {
        return getDao(FavoriteItem.class);
    }

    public Dao<HiddenGroupItem, String> getHiddenGroupsDao() throws SQLException {
        return getDao(HiddenGroupItem.class);
    }

    public Dao<HistoryItem, Integer> getHistoryDao() throws SQLException {
        return getDao(HistoryItem.class);
    }

    /**
     * Removes the songs recorded more than maxAge milliseconds ago. Favourite songs are kept, as
     * clearHistory(true) keeps them.
     */
    public void removeOldHistory(long maxAge) {
        try {
            DeleteBuilder<HistoryItem, Integer> builder = getHistoryDao().deleteBuilder();
            // A row goes when its time is before now minus maxAge: with maxAge one day (86,400,000
            // ms), a song stored 25 hours ago is deleted, one stored 23 hours ago stays, and
            // favourites stay whatever their age.
            builder.where()
                    .lt("time", new SelectArg(System.currentTimeMillis() - maxAge))
                    .and()
                    .eq("isFavorite", new SelectArg(false));
            builder.delete();
        } catch (SQLException e) {
            // Failures are only printed; callers get no signal that the delete did not happen.
            e.printStackTrace();
        }
    }

    /**
     * Removes every song, or every song but the favourite ones when keepFavorites is set.
     */
    public void clearHistory(boolean keepFavorites) {
        try {
            DeleteBuilder<HistoryItem, Integer> builder = getHistoryDao().deleteBuilder();
            if (keepFavorites)
                builder.where().eq("isFavorite", new SelectArg(false));
            // Without keepFavorites the builder has no where clause, so the delete empties the
            // whole table.
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
