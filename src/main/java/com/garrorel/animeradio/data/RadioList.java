/*
 * Keeps one shared in-memory catalogue of radio stations. Built-in stations, groups and config are
 * decoded from a bundled asset, and user stations are read from and written to an XML file under
 * the cache directory. Favorite flags, hidden groups and song history live in tables reached
 * through stableDatabaseHelper. The constructor loads these in a fixed order, merges custom and
 * built-in stations into originChannels, then restores hidden groups and the last channel from
 * preferences. Screens, media-browser items and next, previous and random navigation all read the
 * search-filtered groups that getGroups builds lazily into preparedGroups. Any change to stations,
 * favorites, search text or the sort preference clears that cache through invalidateCache.
 */
package com.garrorel.animeradio.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.j256.ormlite.stmt.QueryBuilder;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.db.DatabaseHelper;
import com.garrorel.animeradio.db.DatabaseHelperStable;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A single instance is made on first use. Its lists are changed in place, and getCustomChannels
 * and getGroups hand out the live lists rather than copies.
 */
public class RadioList {
    private static final String TAG = "RadioList";

    /**
     * Caps how many history rows getHistory loads.
     */
    private static final int SONG_COUNT = 300;

    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The constructor passes it
     * to removeOldHistory.
     */
    private static final long ONE_WEEK = 604800000;

    private static RadioList instance;

    /**
     * Custom stations first, then built-in ones, rebuilt by buildList. Every lookup by id or name
     * searches this list, so it must be rebuilt after customChannels changes.
     */
    private ArrayList<RadioChannel> originChannels;

    /**
     * User-added stations in file order. Their ids come from lastCustomId as they are loaded or
     * added.
     */
    private final ArrayList<RadioChannel> customChannels;

    /**
     * Cached history rows. When empty, the next getHistory call reloads from the database, which
     * is why every history write clears it.
     */
    private ArrayList<HistoryItem> historyList;

    /**
     * Filled only by loadInternalList. These fields stay null if the asset cannot be read or
     * inflated.
     */
    private RadioChannel[] internalChannels;
    private ArrayList<GroupItem> internalGroups;
    private PlaylistConfig playlistConfig;

    /**
     * Cache of the grouped, filtered view. An empty preparedGroups tells getGroups to rebuild it.
     */
    private ArrayList<RadioChannel> preparedChannels;
    private ArrayList<GroupItem> preparedGroups;

    private RadioChannel currentChannel;

    /**
     * Held trimmed and lower-case by setSearchText. The empty string matches every station.
     */
    private String searchText = "";

    /**
     * These three group objects are reused across rebuilds. getGroups clears and refills their
     * channel lists each time instead of creating new groups.
     */
    GroupItem otherGroup = new GroupItem(MyApp.getContext().getString(R.string.stations), false);
    GroupItem userStationsGroup = new GroupItem(MyApp.getContext().getString(R.string.custom_stations), true);
    GroupItem favoritesGroup = new GroupItem(MyApp.getContext().getString(R.string.favorites), true);

    /**
     * decode XORs the asset bytes with key. buffer is the reusable output chunk for each inflate
     * pass, 8192 bytes at most.
     */
    byte[] key = "PlaylistFormatSecured".getBytes(StandardCharsets.UTF_8);
    byte[] buffer = new byte[8192];

    /**
     * Orders stations by name with String.compareTo, so the order is case-sensitive.
     */
    Comparator<RadioChannel> sortComparator = new Comparator<RadioChannel>() {
        @Override
        public int compare(RadioChannel o1, RadioChannel o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    SharedPreferences prefs;

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners. A
     * change to pref_sort_by_name drops the grouped cache.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String key) {

            if (key.equals("pref_sort_by_name"))
                invalidateCache();

        }
    };

    /**
     * Starts at 1000 and goes up by one for each custom station created, whether loaded or added.
     * It is not stored, so on each start saved stations are numbered again in file order: three
     * stations get 1000, 1001 and 1002 again.
     */
    private int lastCustomId = 1000;

    private DatabaseHelper databaseHelper;
    private DatabaseHelperStable stableDatabaseHelper;

    /**
     * The order of steps matters. Old XML favorites go through setChannelFavorite into the
     * database before loadFavorites reads flags from the database, so migrated favorites are kept.
     * buildList must run before loadLastChannel because getChannel searches originChannels. The
     * final getList fills the grouped cache ahead of first use.
     */
    private RadioList() {
        originChannels = new ArrayList<>();
        customChannels = new ArrayList<>();
        historyList = new ArrayList<>();
        preparedChannels = new ArrayList<>();
        preparedGroups = new ArrayList<>();
        databaseHelper = new DatabaseHelper(MyApp.getContext());
        stableDatabaseHelper = new DatabaseHelperStable(MyApp.getContext());

        prefs = Prefs.getPrefs();

        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);

        stableDatabaseHelper.removeOldHistory(ONE_WEEK);

        loadInternalList();
        loadCustomList();

        loadOldFavorites();
        loadFavorites();

        buildList();
        loadHiddenGroups();
        loadLastChannel();
        getList();
    }

    /**
     * The first call does all the constructor's file and database loading.
     */
    public static RadioList getInstance() {
        if (instance == null)
            instance = new RadioList();

        return instance;
    }

    /**
     * Fallback for ids that are not found. While the prepared cache is empty it takes the first
     * enabled built-in station; otherwise it takes the first prepared station.
     */
    private RadioChannel getFirstChannel() {
        if (preparedChannels.size() == 0) {
            for (int i = 0; i < internalChannels.length; i++) {
                if (internalChannels[i].enabled) {
                    return internalChannels[i];
                }
            }
        }

        return preparedChannels.get(0);
    }

    /**
     * Custom stations go first, so lookups by name return a custom station before a built-in one
     * with the same name.
     */
    private void buildList() {
        originChannels.clear();
        originChannels.addAll(customChannels);

        for (int i = 0; i < internalChannels.length; i++) {

            originChannels.add(internalChannels[i]);
        }
    }

    private void loadInternalList() {
        try {
            // The asset bytes are decoded (XOR, then inflate), turned into a string and parsed by
            // Gson into PlaylistFileFormat.
            String json = new String(decode(FileUtils.readAssetFile(MyApp.getContext(), "playlist.plfs")));

            Gson gson = new Gson();
            PlaylistFileFormat format = gson.fromJson(json, PlaylistFileFormat.class);
            internalChannels = format.stations;
            internalGroups = format.groups;
            playlistConfig = format.config;

            // Each group gets its own empty list here, so that getGroups can clear and refill it.
            for (GroupItem group : internalGroups) {
                group.channels = new ArrayList<>();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
    }

    // XOR with the key, then inflate
    private byte[] decode(byte[] input) throws DataFormatException {
        Inflater decompresser = new Inflater();

        if (key != null) {
            for (int i = 0; i < input.length; i++) {
                input[i] ^= key[i % key.length];
            }
        }

        decompresser.setInput(input);
        byte[] results = new byte[0];

        while (!decompresser.finished()) {
            int resultLength = decompresser.inflate(buffer);
            byte[] buf = buffer;
            // Only the first resultLength bytes of buffer hold output from this pass, so a short
            // pass is copied before it is appended.
            if (resultLength != buffer.length)
                buf = ArrayUtils.subarray(buffer, 0, resultLength);

            results = ArrayUtils.addAll(results, buf);
        }
        // Frees the Inflater's native resources once all output is read.
        decompresser.end();

        return results;
    }

    private void loadCustomList() {
        LogHelper.i(TAG, "loadCustomList");

        // With no saved file, customChannels stays empty.
        if (!FileUtils.checkFile(MyApp.getContext().getCacheDir() + "playlist.xml"))
            return;

        try {
            String stringData = FileUtils.readFile(MyApp.getContext().getCacheDir() + "playlist.xml");

            RootElement root = new RootElement("playlist");
            Element tagChannel = root.getChild("channel");
            // Each channel element adds one station with the next custom id, built from the name,
            // stream and type attributes.
            tagChannel.setStartElementListener(new StartElementListener() {

                @Override
                public void start(Attributes attributes) {

                    customChannels.add(new RadioChannel(lastCustomId++,
                            attributes.getValue("name"),
                            attributes.getValue("stream"),
                            attributes.getValue("type")));

                }
            });

            try {
                // Cleared just before parsing so a repeat load does not add the stations twice.
                customChannels.clear();
                Xml.parse(stringData, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void loadLastChannel() {
        // -1 is the default when no channel was saved. getChannel falls back to the first channel
        // for an unknown id, so a removed station resolves to a default.
        setCurrentChannel(getChannel(prefs.getInt("channelId", -1)));
    }

    /**
     * One-time move of favorites from an old XML file into the database. The file is deleted only
     * after a parse that did not throw, so a failed parse is tried again on the next start.
     */
    private void loadOldFavorites() {
        String path = MyApp.getContext().getCacheDir() + "favorites.xml";

        if (!FileUtils.checkFile(path))
            return;

        LogHelper.i(TAG, "loadOldFavorites");

        try {
            String stringData = FileUtils.readFile(path);

            RootElement root = new RootElement("favorites");
            Element tagChannel = root.getChild("favorite");
            tagChannel.setStartElementListener(new StartElementListener() {

                @Override
                public void start(Attributes attributes) {
                    // The id is always written to the favorites table. When a name is present, the
                    // station with that name is also flagged in memory.
                    int id = Integer.parseInt(attributes.getValue("id"));
                    String channelName = attributes.getValue("name");
                    setChannelFavorite(id, true);
                    if (channelName != null)
                        setFavorite(channelName);
                    else if (getChannel(id) != null)
                        getChannel(id).isFavorite = true;
                }
            });

            try {
                Xml.parse(stringData, root.getContentHandler());
                FileUtils.deleteFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets each station's flag from whether its id is in the favorites table. A database error
     * leaves the remaining flags unchanged.
     */
    private void loadFavorites() {
        try {
            for (RadioChannel channelInfo : internalChannels)
                channelInfo.isFavorite = stableDatabaseHelper.getFavoritesDao().idExists(channelInfo.id);

            for (RadioChannel channelInfo : customChannels)
                channelInfo.isFavorite = stableDatabaseHelper.getFavoritesDao().idExists(channelInfo.id);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hidden groups are keyed by group name. Only built-in groups and the stations group can be
     * hidden; the user and favorites groups are never checked.
     */
    private void loadHiddenGroups() {
        try {
            for (GroupItem groupItem : internalGroups)
                groupItem.isVisible = !stableDatabaseHelper.getHiddenGroupsDao().idExists(groupItem.name);

            otherGroup.isVisible = !stableDatabaseHelper.getHiddenGroupsDao().idExists(otherGroup.name);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * searchText is already lower-case, so only the name is lowered here. The bitrate is matched
     * as stored, so a search for "128" matches a bitrate of "128".
     */
    private boolean matchSearch(RadioChannel radioChannel) {
        if (TextUtils.isEmpty(searchText))
            return true;

        return radioChannel.name.toLowerCase().contains(searchText) ||
                radioChannel.bitrate.contains(searchText);
    }

    /**
     * Returns 0 when no name matches. The first case-insensitive match wins.
     */
    private int getStationId(String name) {
        for (RadioChannel info : originChannels) {
            if (info.name.equalsIgnoreCase(name))
                return info.id;
        }

        return 0;
    }

    /**
     * Flags only the first station whose name matches, and only in memory; nothing is written to
     * the database.
     */
    protected void setFavorite(String name) {

        for (RadioChannel channelInfo : originChannels) {
            if (channelInfo.name.equalsIgnoreCase(name)) {
                channelInfo.isFavorite = true;
                return;
            }
        }
    }

    /**
     * Mirrors each isVisible into the table: a visible group's row is deleted and a hidden group's
     * row is inserted or updated.
     */
    private void saveHiddenGroups() {
        try {
            for (GroupItem groupItem : internalGroups) {
                if (groupItem.isVisible)
                    stableDatabaseHelper.getHiddenGroupsDao().deleteById(groupItem.name);
                else
                    stableDatabaseHelper.getHiddenGroupsDao().createOrUpdate(new HiddenGroupItem(groupItem.name));
            }

            if (otherGroup.isVisible)
                stableDatabaseHelper.getHiddenGroupsDao().deleteById(otherGroup.name);
            else
                stableDatabaseHelper.getHiddenGroupsDao().createOrUpdate(new HiddenGroupItem(otherGroup.name));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the name and stream of each station, in list order. That order decides the ids
     * handed out on the next load.
     */
    private void saveCustomChannels() {
        LogHelper.i(TAG, "saveCustomChannels");
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "playlist");

            for (RadioChannel channelInfo : customChannels) {
                serializer.startTag("", "channel");
                serializer.attribute("", "name", channelInfo.name);
                serializer.attribute("", "stream", channelInfo.stream);
                serializer.endTag("", "channel");
            }

            serializer.endTag("", "playlist");
            serializer.endDocument();

            FileUtils.writeFile(writer.toString(), MyApp.getContext().getCacheDir() + "playlist.xml");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * save writes both the custom XML and hidden groups. buildList and invalidateCache then make
     * the new station appear in lookups and groups.
     */
    public void addChannel(String name, String stream) {
        customChannels.add(new RadioChannel(lastCustomId++, name, stream, null));
        save();
        buildList();
        invalidateCache();
    }

    /**
     * Skips entries with an empty artist or track, and skips a song matching the newest row's
     * artist and track ignoring case, whatever the station. Clearing historyList makes the next
     * getHistory reload.
     */
    public void addToHistory(String artist, String track, int stationId) {
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(track))
            return;

        HistoryItem lastItem = getLastHistoryItem();
        if (lastItem != null &&
                lastItem.artist.equalsIgnoreCase(artist) &&
                lastItem.track.equalsIgnoreCase(track)) {
            return;
        }

        try {
            HistoryItem newItem = new HistoryItem(artist, track, stationId, System.currentTimeMillis(), false);
            stableDatabaseHelper.getHistoryDao().createOrUpdate(newItem);
            historyList.clear();//refresh history
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearHistory(){
        stableDatabaseHelper.clearHistory(true);
        historyList.clear();
    }

    /**
     * Writes the now-empty playlist file and rebuilds lookups and groups.
     */
    public void clearUserStations() {
        customChannels.clear();
        saveCustomChannels();
        buildList();
        invalidateCache();
    }

    /**
     * An id of 0 means a new station, which gets the next custom id and goes at the end. A
     * non-zero id replaces the matching station in place, keeping its position. If no station
     * matches, nothing is added, but the file is still saved.
     */
    public void createOrUpdate(RadioChannel radioChannel) {
        if (radioChannel.id != 0) {
            for (int i = 0; i < customChannels.size(); i++) {
                if (radioChannel.id == customChannels.get(i).id) {
                    customChannels.remove(i);
                    customChannels.add(i, radioChannel);
                    break;
                }
            }
        } else {
            radioChannel.id = lastCustomId++;
            customChannels.add(radioChannel);
        }
        save();
        buildList();
        invalidateCache();
    }

    /**
     * Writes custom stations in the PLS playlist format, numbering entries from 1 with Length -1.
     * For two stations it writes File1/Title1/Length1, then File2/Title2/Length2, then
     * NumberOfEntries=2 and Version=2.
     */
    public File exportCustomStations(String fname, String directory) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("[playlist]");
        text.append('\n');
        int entry = 1;
        for (RadioChannel radioChannel : customChannels) {
            text.append("File");
            text.append(entry);
            text.append('=');
            text.append(radioChannel.stream);
            text.append('\n');
            text.append("Title");
            text.append(entry);
            text.append('=');
            text.append(radioChannel.name);
            text.append('\n');
            text.append("Length");
            text.append(entry);
            text.append('=');
            text.append(-1);
            text.append('\n');
            entry++;
        }

        text.append("NumberOfEntries=");
        text.append(entry - 1);
        text.append('\n');
        text.append("Version=2");

        FileUtils.writeFile(text.toString(), directory + "/" + fname);

        return new File(directory, fname);
    }

    /**
     * Distinct "type bitrate" labels in originChannels order, with duplicates dropped on first
     * sight.
     */
    public List<String> getBitrates() {

        ArrayList<String> bitrateList = new ArrayList<>();

        for (RadioChannel channelInfo : originChannels) {
            String br = channelInfo.type + " " + channelInfo.bitrate;
            if (!bitrateList.contains(br))
                bitrateList.add(br);
        }

        return bitrateList;
    }

    /**
     * Never returns null for an unknown id; it falls back to getFirstChannel. findOriginalChannel
     * below returns null instead, which getGroups needs.
     */
    public RadioChannel getChannel(int id) {
        for (int i = 0; i < originChannels.size(); i++) {
            if (originChannels.get(i).id == id)
                return originChannels.get(i);
        }

        return getFirstChannel();
    }

    private RadioChannel findOriginalChannel(int id) {
        for (RadioChannel radioChannel : originChannels) {
            if (radioChannel.id == id)
                return radioChannel;
        }
        return null;
    }


    public RadioChannel getCurrentChannel() {
        return currentChannel;
    }

    public ArrayList<RadioChannel> getCustomChannels() {
        return customChannels;
    }

    /**
     * Leaves out custom stations even when they are flagged, since those already appear in the
     * user group.
     */
    public ArrayList<RadioChannel> getFavorites() {
        ArrayList<RadioChannel> favoritesList = new ArrayList<>();

        for (RadioChannel channelInfo : originChannels) {
            if (channelInfo.isFavorite && !channelInfo.isCustom)
                favoritesList.add(channelInfo);
        }

        return favoritesList;
    }

    /**
     * Returns the whole grouped list, the same result as getList.
     */
    public List<RadioChannel> getFavoritesList() {
        return getGroupedList();
    }

    /**
     * Searches the current filtered groups and returns the first group holding the station. It
     * returns "" when the search or hidden groups have left the station out.
     */
    public String getGroupName(RadioChannel radioChannel){
        List<GroupItem> groups = getGroups();
        for (GroupItem group : groups) {
            if (group.channels.contains(radioChannel)){
                return group.name;
            }
        }

        return "";
    }

    /**
     * Flattens the groups in display order; this is the list that navigation walks.
     */
    public List<RadioChannel> getGroupedList() {
        ArrayList<RadioChannel> list = new ArrayList<>();

        for (GroupItem groupItem : getGroups()) {
            list.addAll(groupItem.channels);
        }

        return list;
    }

    /**
     * Rebuilds only when the cache is empty. Order: user stations, favorites, then built-in groups
     * with the catch-all stations group before or after them per config. Example with config
     * absent: A (favorite), B (in group G) and C (ungrouped) give Favorites [A], G [B], Stations
     * [C]. A station listed in two built-in groups appears in both.
     */
    public ArrayList<GroupItem> getGroups() {

        if (preparedGroups.isEmpty()) {

            userStationsGroup.channels.clear();
            // Custom stations are filtered by search only; their enabled flag is not checked here.
            for (RadioChannel radioChannel : customChannels) {
                if (matchSearch(radioChannel))
                    userStationsGroup.channels.add(radioChannel);
            }
            if (userStationsGroup.channels.size() > 0)
                preparedGroups.add(userStationsGroup);

            favoritesGroup.channels.clear();
            for (RadioChannel radioChannel : getFavorites()) {
                if (radioChannel.enabled && matchSearch(radioChannel))
                    favoritesGroup.channels.add(radioChannel);
            }
            if (favoritesGroup.channels.size() > 0)
                preparedGroups.add(favoritesGroup);

            otherGroup.channels.clear();
            for (RadioChannel radioChannel : internalChannels) {
                // Favorites are left out because they already sit in the favorites group.
                if (radioChannel.enabled && !radioChannel.isFavorite && matchSearch(radioChannel))
                    otherGroup.channels.add(radioChannel);
            }

            // The stations group is added by reference, and its size is checked here before the
            // removals below; if they leave it empty, it is taken out again after them.
            if (playlistConfig != null && playlistConfig.stationsBeforeGroups) {
                if (otherGroup.channels.size() > 0 && otherGroup.isVisible)
                    preparedGroups.add(otherGroup);
            }

            for (GroupItem groupItem : internalGroups) {
                groupItem.channels.clear();
                for (int id : groupItem.stationsIds) {
                    RadioChannel radioChannel = findOriginalChannel(id);
                    if (radioChannel != null && radioChannel.enabled &&
                            !radioChannel.isFavorite && matchSearch(radioChannel)) {
                        groupItem.channels.add(radioChannel);
                        // Moves grouped stations out of the catch-all. This happens for hidden
                        // groups too, so their stations drop out of the list rather than falling
                        // back into the stations group.
                        otherGroup.channels.remove(radioChannel);
                    }
                }
                if (groupItem.channels.size() > 0 && groupItem.isVisible)
                    preparedGroups.add(groupItem);
            }
            if (otherGroup.channels.isEmpty())
                preparedGroups.remove(otherGroup);

            if (playlistConfig == null || !playlistConfig.stationsBeforeGroups) {
                if (otherGroup.channels.size() > 0 && otherGroup.isVisible)
                    preparedGroups.add(otherGroup);
            }
        }

        return preparedGroups;
    }

    /**
     * Favorite songs sort first, then newest first, up to SONG_COUNT rows. The result is cached
     * until a history write clears it.
     */
    public List<HistoryItem> getHistory() {
        if (historyList.isEmpty()) {
            try {
                QueryBuilder<HistoryItem, Integer> builder = stableDatabaseHelper.getHistoryDao().queryBuilder();
                builder
                        .orderBy("isFavorite", false)
                        .orderBy("time", false)
                        .limit((long) SONG_COUNT);

                historyList.addAll(stableDatabaseHelper.getHistoryDao().query(builder.prepare()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return historyList;
    }

    public List<GroupItem> getInternalGroups() {
        return internalGroups;
    }

    /**
     * Queries the database on every call for the row with the latest time. It returns null when
     * history is empty or the query fails.
     */
    public HistoryItem getLastHistoryItem() {
        try {
            QueryBuilder<HistoryItem, Integer> builder = stableDatabaseHelper.getHistoryDao().queryBuilder();
            builder
                    .orderBy("time", false)
                    .limit(1L);

            return stableDatabaseHelper.getHistoryDao().queryForFirst(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<RadioChannel> getList() {

        return getGroupedList();
    }

    /**
     * groupId is the group's index in getGroups, as given out by getMediaGroups. A non-numeric id
     * or a stale index throws, for example after a search has changed the groups.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaChildren(String groupId, Resources resources) {
        List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

        List<GroupItem> groups = getGroups();

        int group = Integer.parseInt(groupId);
        List<RadioChannel> channels = groups.get(group).channels;

        for (int i = 0; i < channels.size(); i++) {

            // The media id is the station id as text, which is how the item maps back to a
            // channel; the stream URL becomes the media URI.
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(channels.get(i).id))
                    .setTitle(channels.get(i).name)
                    .setIconBitmap(AppUtils.getChannelLogo(channels.get(i), 100))
                    .setMediaUri(Uri.parse(channels.get(i).stream))
                    .build();

            list.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        }

        LogHelper.d(TAG, "getMediaChildren " + list.size());

        return list;
    }

    /**
     * Each group's media id is its index in getGroups, and its subtitle is its station count as
     * text.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaGroups() {
        List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

        List<GroupItem> groups = getGroups();

        for (int i = 0; i < groups.size(); i++) {

            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(i))
                    .setTitle(groups.get(i).name)
                    .setSubtitle(groups.get(i).channels.size() + "")
                    .build();

            list.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        LogHelper.d(TAG, "getMediaGroups " + list.size());

        return list;
    }

    public RadioChannel getNextChannel() {
        return getNextChannel(currentChannel, getList());
    }

    public RadioChannel getNextChannel(RadioChannel currentChannel) {
        return getNextChannel(currentChannel, getList());
    }

    /**
     * When the current station is a favorite or custom, the given list is replaced by custom
     * stations plus favorites, ignoring search and groups. Navigation wraps at the end: with three
     * entries, the one after index 2 is index 0. If the station is not found, it is returned
     * unchanged.
     */
    public RadioChannel getNextChannel(RadioChannel currentChannel, List<RadioChannel> from) {

        if (currentChannel.isFavorite || currentChannel.isCustom) {
            from = new ArrayList<>();
            from.addAll(getCustomChannels());
            from.addAll(getFavorites());
        }

        for (int i = 0; i < from.size(); i++) {
            if (from.get(i).equals(currentChannel)) {
                if (i < from.size() - 1)
                    return from.get(i + 1);
                else
                    return from.get(0);
            }
        }

        return currentChannel;
    }

    public RadioChannel getPrevChannel() {
        return getPrevChannel(currentChannel, getList());
    }

    public RadioChannel getPrevChannel(RadioChannel currentChannel) {
        return getPrevChannel(currentChannel, getList());
    }

    /**
     * Mirror of getNextChannel: from index 0 it wraps to the last entry, and an unknown station is
     * returned unchanged.
     */
    public RadioChannel getPrevChannel(RadioChannel currentChannel, List<RadioChannel> from) {

        if (currentChannel.isFavorite || currentChannel.isCustom) {
            from = new ArrayList<>();
            from.addAll(getCustomChannels());
            from.addAll(getFavorites());
        }

        for (int i = 0; i < from.size(); i++) {
            if (from.get(i).equals(currentChannel)) {
                if (i > 0)
                    return from.get(i - 1);
                else
                    return from.get(from.size() - 1);
            }
        }

        return currentChannel;
    }

    public RadioChannel getRandomChannel() {
        return getRandomChannel(currentChannel);
    }

    /**
     * With two or more stations, it draws again by recursion until it gets a station that differs
     * from current and whose stream does not contain the excluded substring. With exactly one
     * station it returns that station even if it is current.
     */
    public RadioChannel getRandomChannel(RadioChannel current) {
        if (getList().size() > 1) {

            RadioChannel newChan = getList().get(new Random().nextInt(getList().size()));
            if (!current.equals(newChan) && !newChan.stream.toLowerCase().contains("radionomy"))
                return newChan;
            else
                return getRandomChannel(current);
        }

        if (getList().size() == 1) {
            return getList().get(0);
        }

        return current;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Unlike getGroups, this lists every built-in group and the stations group whatever their
     * visibility, contents or search, in the same config-driven order.
     */
    public List<GroupItem> getStationGroups() {
        ArrayList<GroupItem> groupedList = new ArrayList<>();

        if (playlistConfig != null && playlistConfig.stationsBeforeGroups) {
            groupedList.add(otherGroup);
        }

        groupedList.addAll(internalGroups);

        if (playlistConfig == null || !playlistConfig.stationsBeforeGroups) {
            groupedList.add(otherGroup);
        }

        return groupedList;
    }

    /**
     * Clears only the caches; the next getGroups or getList call rebuilds from current state.
     */
    public void invalidateCache() {
        LogHelper.i(TAG, "invalidateCache");

        if (preparedChannels != null)
            preparedChannels.clear();

        if (preparedGroups != null)
            preparedGroups.clear();
    }

    /**
     * Saves only the custom XML, not hidden groups, before rebuilding lookups and groups.
     */
    public void removeChannel(RadioChannel radioChannel) {
        customChannels.remove(radioChannel);
        saveCustomChannels();
        buildList();
        invalidateCache();
    }

    public void save() {
        saveCustomChannels();
        saveHiddenGroups();
    }

    /**
     * Returns the first station whose name contains the text, ignoring case and the current
     * search. Custom stations are checked first; it returns null when none match.
     */
    public RadioChannel searchForChannel(String name) {

        for (RadioChannel radioChannel : originChannels) {
            if (radioChannel.name.toLowerCase().contains(name.toLowerCase()))
                return radioChannel;
        }

        return null;
    }

    /**
     * Updates the in-memory flag and the favorites table together. The cache is cleared outside
     * the try, so the groups rebuild even when the database write fails.
     */
    public void setChannelFavorite(int id, boolean fav) {
        try {
            getChannel(id).isFavorite = fav;

            if (fav)
                stableDatabaseHelper.getFavoritesDao().createOrUpdate(new FavoriteItem(id));
            else
                stableDatabaseHelper.getFavoritesDao().delete(new FavoriteItem(id));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        invalidateCache();
    }

    /**
     * Saves the id so loadLastChannel can restore this station on the next start; apply writes in
     * the background.
     */
    public void setCurrentChannel(RadioChannel info) {
        currentChannel = info;
        prefs.edit().putInt("channelId", info.id).apply();
    }

    /**
     * Clearing the cache makes the next getHistory reorder with favorites first.
     */
    public void setHistoryItemFavorite(HistoryItem historyItem, boolean fav) {
        historyItem.isFavorite = fav;
        try {
            stableDatabaseHelper.getHistoryDao().update(historyItem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        historyList.clear();//refresh history
    }

    /**
     * Returns false only when there is no history to mark.
     */
    public boolean setLastHistoryFavorite(boolean fav) {
        HistoryItem lastItem = getLastHistoryItem();
        if (lastItem != null) {
            setHistoryItemFavorite(lastItem, fav);
            return true;
        }

        return false;
    }

    /**
     * Normalises input so " Rock " and "rock" count as the same search; the cache is cleared only
     * when the normalised text actually changes.
     */
    public void setSearchText(String query) {

        LogHelper.d(TAG, "setSearchText ", query);

        query = query.trim().toLowerCase();

        if (!searchText.equalsIgnoreCase(query)) {
            searchText = query;
            invalidateCache();
        }
    }
}
