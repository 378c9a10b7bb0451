/*
 * Robolectric tests that put three songs in the history database, open the History screen from the
 * toolbar menu, and check its rows, star, song menu, clear and live updates. Each test reads the
 * list back as strings through rows() and finds a song's view with row(). songMenu clicks a row
 * and then picks an item by index from the dialog that opens. Every action that posts work is
 * followed by idling the main looper, so the assertions see the finished screen.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.db.DatabaseHelperStable;
import com.garrorel.animeradio.service.RadioService;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The History screen, opened from RadioActivity's menu over three recorded songs: a favourite, one
 * of a few minutes ago and one of three hours ago.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    /**
     * Milliseconds, to match the epoch-millisecond timestamps from System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000;

    private RadioActivity activity;
    private Dao<HistoryItem, Integer> history;
    private HistoryItem recent;

    @Before
    public void setUp() throws Exception {
        // Runs before the database helper and the activity are created, so both start from the
        // state it sets.
        TestSupport.resetStatics();
        history = new DatabaseHelperStable(RuntimeEnvironment.getApplication()).getHistoryDao();
        long now = System.currentTimeMillis();
        // The ages are chosen so that New (5 minutes) lands under "Last songs" and Old (180
        // minutes) under "Tracks". Fav is 120 minutes old, but it is expected under Favorites
        // because its flag is true.
        history.create(new HistoryItem("Fav", "Song", 0, now - 120 * MINUTE, true));
        // The item is kept so a test can read its row from the database again by id.
        history.create(recent = new HistoryItem("New", "Song", 0, now - 5 * MINUTE, false));
        history.create(new HistoryItem("Old", "Song", 0, now - 180 * MINUTE, false));

        // setup() takes the activity through creation to resumed. Idling then runs the posted work
        // before the menu is used.
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Every test begins on the History screen.
        menu(R.id.action_history);
    }

    @Test
    public void rowsStandUnderTheirHeaders() {
        // Each header stands directly above its own songs.
        assertEquals(Arrays.asList("# Favorites", "Fav - Song", "# Last songs", "New - Song", "# Tracks", "Old - Song"), rows());
    }

    @Test
    public void starMovesSongToFavoritesAndDatabaseKeepsIt() throws Exception {
        row("New - Song").findViewById(R.id.btnToggleFavorite).performClick();
        ShadowLooper.idleMainLooper();

        // The starred song moves into Favorites above the older Fav. The "Last songs" header is
        // gone, because New was its only song.
        assertEquals(Arrays.asList("# Favorites", "New - Song", "Fav - Song", "# Tracks", "Old - Song"), rows());
        // The flag is read back from the database, which shows the star was stored and not only
        // drawn.
        assertTrue(history.queryForId(recent.id).isFavorite);
    }

    @Test
    public void copyPutsSongOnClipboard() {
        // Index 2 of the song menu is the copy item.
        songMenu("New - Song", 2);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("New - Song", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareStartsChooserWithShareText() {
        songMenu("Old - Song", 3);

        // getNextStartedActivity removes the recorded intent. The share text is not on the chooser
        // itself but on the SEND intent inside its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I'm listening to Old - Song on Anime Radio https://play.google.com/store/apps/details?id=com.garrorel.animeradio",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The song menu's first two items search for the song, on the web and on YouTube.
     */
    @Test
    public void searchItemsCarryTheSong() {
        songMenu("Old - Song", 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("Old - Song", web.getStringExtra(SearchManager.QUERY));

        // songMenu is called again to open the menu a second time and pick the YouTube item.
        songMenu("Old - Song", 1);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        // The intent is aimed at the YouTube app's package and passes the song in the "query"
        // extra.
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("Old - Song", youtube.getStringExtra("query"));
    }

    /**
     * Clear keeps the favourite songs, as RadioList.clearHistory asks and the dialog says.
     */
    @Test
    public void confirmedClearLeavesFavorites() throws Exception {
        menu(R.id.action_clear);
        // Clicks the confirmation dialog's positive button. The idle lets the clear finish before
        // the rows are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("# Favorites", "Fav - Song"), rows());
        // A count of 1 shows the other songs were deleted from the database, not only hidden.
        assertEquals(1, history.countOf());
    }

    /**
     * A song the service reports shows at once under the last songs, once even when reported
     * twice in a row.
     */
    @Test
    public void newSongFromServiceRefreshesList() {
        RadioList.getInstance().addToHistory("Live", "Song", 0);
        // The second report differs only in letter case. A single Live row in the expected list
        // means the repeat is treated as the same song.
        RadioList.getInstance().addToHistory("live", "song", 0);
        // The broadcast carries no extras, so the screen must refresh on the event alone.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(RadioService.EVENT_SONG_INFO));
        ShadowLooper.idleMainLooper();

        // Only the top five rows are checked, which leaves the Tracks section out.
        assertEquals(Arrays.asList("# Favorites", "Fav - Song", "# Last songs", "Live - Song", "New - Song"), rows().subList(0, 5));
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item handles the id, so a missing menu
        // item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private void songMenu(String song, int item) {
        // The rows and their positions belong to the inner ListView, not to the sticky-header
        // wrapper.
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.listView)).getWrappedList();
        View row = row(song);
        // The position is taken from the view itself, so the click matches the row even where
        // headers shift indexes.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * What the list shows, top to bottom: "# title" for a header, "Artist - Title" for a song.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.listView)).getWrappedList();
        // Only child views that currently exist are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A child that has a header also holds a song title, so both are added with the header
            // first.
            TextView header = child.findViewById(R.id.tvHeaderTitle);
            if (header != null)
                rows.add("# " + header.getText());
            rows.add(((TextView) child.findViewById(R.id.tvListTrackTitle)).getText().toString());
        }
        return rows;
    }

    private View row(String song) {
        ViewGroup list = ((StickyListHeadersListView) activity.findViewById(R.id.listView)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvListTrackTitle);
            // contentEquals compares the shown CharSequence directly, without converting it to a
            // String first.
            if (song.contentEquals(title.getText()))
                return list.getChildAt(i);
        }
        // The failure message lists the rows that were found.
        throw new AssertionError(song + " not in " + rows());
    }
}
