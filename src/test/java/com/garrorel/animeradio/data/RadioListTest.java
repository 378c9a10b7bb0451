/*
 * Checks RadioList against its built-in stations, custom stations saved in playlist.xml,
 * favourites and history kept in the database, hidden groups, and stepping between stations. Each
 * test starts from reset statics. restart() then drops the singleton mid-test, so the next
 * getInstance() reads back what the earlier steps saved, which is how persistence is proven.
 * groups() flattens the group list into strings so a whole layout compares with one assertEquals.
 */
package com.garrorel.animeradio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.db.DatabaseHelperStable;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /** A new RadioList, as after the app's restart: it reads the files and the database again. */
    private static RadioList restart() throws Exception {
        // Without clearing the field, getInstance() would hand back the same object and nothing
        // would be read from disk again.
        TestSupport.setStatic(RadioList.class, "instance", null);
        return RadioList.getInstance();
    }

    /** Each group as "name: id id ...", in getGroups()'s order. */
    private static List<String> groups(RadioList list) {
        List<String> result = new ArrayList<>();
        for (GroupItem group : list.getGroups()) {
            StringBuilder line = new StringBuilder(group.name + ":");
            for (RadioChannel channel : group.channels)
                line.append(' ').append(channel.id);
            result.add(line.toString());
        }
        return result;
    }

    private static String string(int id) {
        return MyApp.getContext().getString(id);
    }

    @Test
    public void builtInStationsAppearInTheirGroups() {
        RadioList list = RadioList.getInstance();

        // Eight built-in stations, ids 1 to 8, fall into three groups. The last group's name comes
        // from a string resource, so it is looked up rather than written out.
        assertEquals(List.of("J-Pop & Anisong: 1 2 3", "Chill & Lo-Fi: 4 5 6",
                string(R.string.stations) + ": 7 8"), groups(list));
        assertEquals("Sakura Wave", list.getList().get(0).name);
        assertEquals(8, list.getList().size());
    }

    @Test
    public void customStationIsKeptInPlaylistXmlAndReadBack() throws Exception {
        RadioList list = RadioList.getInstance();
        // The station is made with id 0. The later checks use custom.id, so they expect
        // createOrUpdate to have given this object its stored id.
        RadioChannel custom = new RadioChannel(0, "My Station", "http://127.0.0.1:1/x", null);
        list.createOrUpdate(custom);
        list.setCurrentChannel(custom);

        // The custom group is expected first, ahead of the built-in groups.
        assertEquals(string(R.string.custom_stations) + ": " + custom.id, groups(list).get(0));
        assertTrue(new File(MyApp.getContext().getCacheDir() + "playlist.xml").exists());

        RadioList reloaded = restart();
        RadioChannel read = reloaded.getCustomChannels().get(0);
        assertEquals(1, reloaded.getCustomChannels().size());
        assertEquals("My Station", read.name);
        assertEquals("http://127.0.0.1:1/x", read.stream);
        assertTrue(read.isCustom);
        assertEquals(string(R.string.custom_stations) + ": " + read.id, groups(reloaded).get(0));
        // The station keeps its id across the restart, so the saved current channel finds it.
        assertEquals(custom, read);
        assertEquals("My Station", reloaded.getCurrentChannel().name);
    }

    @Test
    public void editedCustomStationReplacesTheOldOne() throws Exception {
        RadioList list = RadioList.getInstance();
        list.createOrUpdate(new RadioChannel(0, "Old", "http://127.0.0.1:1/a", null));
        list.createOrUpdate(new RadioChannel(0, "Second", "http://127.0.0.1:1/b", null));
        // Reusing the first custom station's id makes this an edit. The reload must then show two
        // stations, not three, with the edited one still first.
        RadioChannel edited = new RadioChannel(list.getCustomChannels().get(0).id, "New", "http://127.0.0.1:1/c", null);
        list.createOrUpdate(edited);

        List<RadioChannel> read = restart().getCustomChannels();
        assertEquals(2, read.size());
        assertEquals("New", read.get(0).name);
        assertEquals("http://127.0.0.1:1/c", read.get(0).stream);
        assertEquals("Second", read.get(1).name);
    }

    @Test
    public void favouriteLeavesItsGroupAndStaysInTheDatabase() throws Exception {
        RadioList.getInstance().setChannelFavorite(2, true);

        // Favouring station 2 moves it out of the J-Pop group into a favourites group listed
        // first, and the same layout must come back after a restart.
        List<String> expected = List.of(string(R.string.favorites) + ": 2", "J-Pop & Anisong: 1 3",
                "Chill & Lo-Fi: 4 5 6", string(R.string.stations) + ": 7 8");
        assertEquals(expected, groups(RadioList.getInstance()));
        assertEquals(expected, groups(restart()));

        RadioList.getInstance().setChannelFavorite(2, false);
        // Unfavouring puts 2 back between 1 and 3.
        assertEquals("J-Pop & Anisong: 1 2 3", groups(restart()).get(0));
    }

    /** Waits (a millisecond at most) for the clock to move, so the next entry is newer. */
    private static void nextMillisecond() {
        long now = System.currentTimeMillis();
        // Spins until the millisecond changes, which takes at most one millisecond.
        while (System.currentTimeMillis() == now)
            Thread.onSpinWait();
    }

    @Test
    public void historySkipsEmptyArtistAndRepeatsAndListsNewestFirst() {
        RadioList list = RadioList.getInstance();
        list.addToHistory("", "No Artist", 1);
        list.addToHistory("Artist A", "Song One", 1);
        nextMillisecond();
        // This repeat differs only in case and is stamped a millisecond later. It is expected to
        // be dropped, so the kept entry still reads "Song One", not "SONG ONE".
        list.addToHistory("artist a", "SONG ONE", 1);
        list.addToHistory("Artist B", "Song Two", 2);

        List<HistoryItem> history = list.getHistory();
        // Of four adds only two stay: the empty artist and the repeat are left out.
        assertEquals(2, history.size());
        assertEquals("Song Two", history.get(0).track);
        assertEquals("Song One", history.get(1).track);
    }

    @Test
    public void historyOlderThanAWeekGoesAtStartButFavouriteSongsStay() throws Exception {
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, one day past a week.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // These rows are written straight into the database, so RadioList sees them only when it
        // loads them at restart.
        Dao<HistoryItem, Integer> dao = new DatabaseHelperStable(MyApp.getContext()).getHistoryDao();
        dao.create(new HistoryItem("Artist A", "Old favourite", 1, eightDaysAgo, true));
        dao.create(new HistoryItem("Artist B", "Old", 1, eightDaysAgo, false));
        RadioList.getInstance().addToHistory("Artist C", "Recent", 1);

        // After the restart the old non-favourite is gone. The old favourite stays and is expected
        // ahead of the recent entry.
        List<HistoryItem> history = restart().getHistory();
        assertEquals(2, history.size());
        assertEquals("Old favourite", history.get(0).track);
        assertEquals("Recent", history.get(1).track);
    }

    @Test
    public void hiddenGroupsAreLeftOutAndStayHiddenAfterReload() throws Exception {
        RadioList list = RadioList.getInstance();
        for (GroupItem group : list.getGroups()) {
            if (!group.name.startsWith("Chill"))
                group.isVisible = false;
        }
        // save() keeps the visibility flags, and invalidateCache() makes getGroups() rebuild from
        // them.
        list.save();
        list.invalidateCache();

        assertEquals(List.of("Chill & Lo-Fi: 4 5 6"), groups(list));
        RadioList reloaded = restart();
        assertEquals(List.of("Chill & Lo-Fi: 4 5 6"), groups(reloaded));
        // getStationGroups() still returns hidden groups, only with isVisible false.
        assertFalse(reloaded.getStationGroups().get(0).isVisible);
    }

    @Test
    public void nextAndPrevWrapAroundTheList() {
        RadioList list = RadioList.getInstance();
        // With 8 current, the last id, next wraps to 1 and previous gives 7. The no-argument calls
        // work from the current channel without moving it, since both are measured from 8.
        list.setCurrentChannel(list.getChannel(8));
        assertEquals(1, list.getNextChannel().id);
        assertEquals(7, list.getPrevChannel().id);
        // Previous of the first station wraps to the last, 8.
        assertEquals(8, list.getPrevChannel(list.getChannel(1)).id);
    }

    @Test
    public void favouritesStepAmongFavouritesOnly() {
        RadioList list = RadioList.getInstance();
        list.setChannelFavorite(2, true);
        list.setChannelFavorite(5, true);

        // With 2 and 5 favoured, stepping stays among them: next of 2 is 5, next of 5 wraps to 2,
        // and previous of 2 wraps to 5.
        assertEquals(5, list.getNextChannel(list.getChannel(2)).id);
        assertEquals(2, list.getNextChannel(list.getChannel(5)).id);
        assertEquals(5, list.getPrevChannel(list.getChannel(2)).id);
    }

    @Test
    public void unknownIdFallsBackToTheFirstStation() throws Exception {
        RadioList list = RadioList.getInstance();
        assertEquals(1, list.getCurrentChannel().id);
        // An id with no station gives station 1 instead of null.
        assertEquals(1, list.getChannel(12345).id);

        list.setCurrentChannel(list.getChannel(6));
        // The current channel survives a restart.
        assertEquals(6, restart().getCurrentChannel().id);
    }
}
