/*
 * Robolectric tests that drive RadioActivity's main screen with the app's built-in stations. Most
 * tests find a row view by its visible text and click it or long-press it. They then idle the main
 * looper and read the list back as strings through rows(), or they inspect the services, dialogs,
 * toasts and popups that Robolectric records. Service events are simulated with local broadcasts
 * that carry a channelId extra; no service runs. The expected station and group names come from
 * the app's built-in list.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import com.garrorel.animeradio.ui.fragments.DockModeFragment;
import com.garrorel.animeradio.ui.fragments.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen through RadioActivity: the station list, its taps and stars, adding and editing
 * a station, and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private RadioActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so each test starts the activity from the state it
        // sets.
        TestSupport.resetStatics();
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapOnStationStartsServiceWithItsId() {
        // The click goes to the row's listItem view, not to the list row itself.
        row("Anisong Express").findViewById(R.id.listItem).performClick();
        ShadowLooper.idleMainLooper();

        Intent play = null;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every recorded service start and keeps the last play request, since other service
        // starts may be recorded too. getNextStartedService returns null once the queue is empty.
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (RadioService.ACTION_PLAY_STREAM.equals(i.getAction()))
                play = i;
        }
        assertNotNull(play);
        assertEquals(RadioService.class.getName(), play.getComponent().getClassName());
        // The -1 default makes a missing channelId extra fail the comparison.
        assertEquals(RadioList.getInstance().searchForChannel("Anisong Express").id, play.getIntExtra("channelId", -1));
    }

    @Test
    public void starPutsStationUnderFavorites() {
        row("Mecha Beat").findViewById(R.id.btnToggleFavorite).performClick();
        ShadowLooper.idleMainLooper();

        // The starred station gets a new Favorites group at the top. The J-Pop group follows with
        // its remaining stations.
        assertEquals(Arrays.asList("# Favorites", "Mecha Beat", "# J-Pop & Anisong", "Sakura Wave", "Anisong Express"),
                rows().subList(0, 5));
    }

    @Test
    public void addedStationIsListedAndLongPressEditsIt() {
        assertTrue(menu(R.id.action_add_station));
        // Enters a name and a stream URL and presses the positive button.
        fillStationDialog("Test FM", "http://127.0.0.1:1/test");
        // Custom stations are listed in their own group above the built-in ones.
        assertEquals(Arrays.asList("# My stations", "Test FM"), rows().subList(0, 2));

        row("Test FM").findViewById(R.id.listItem).performLongClick();
        ShadowLooper.idleMainLooper();
        // A null url leaves the stream field as the editor filled it, so only the name changes.
        // The next assertions check that the URL survived the edit.
        fillStationDialog("Test FM 2", null);

        assertEquals(Arrays.asList("# My stations", "Test FM 2", "# J-Pop & Anisong"), rows().subList(0, 3));
        assertEquals("http://127.0.0.1:1/test", RadioList.getInstance().getCustomChannels().get(0).stream);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        assertTrue(menu(R.id.action_history));
        assertTrue(activity.isFragmentVisible(HistoryFragment.class));

        // Help: the History screen answers with its tooltip.
        assertTrue(menu(R.id.action_help));
        // The latest popup window is the tooltip, and its content view is a TextView.
        TextView tooltip = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.tooltip_history), tooltip.getText().toString());

        // Returns to the main screen so the next menu item is opened from there.
        activity.navigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(menu(R.id.action_dock_mode));
        assertTrue(activity.isFragmentVisible(DockModeFragment.class));
        // Dock mode hides the controls panel; going back shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.controlsPanel).getVisibility());

        activity.navigateUp();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsPanel).getVisibility());
        assertTrue(menu(R.id.action_sleep_timer));
        // assertShowing also dismisses the dialog, so the next dialog check starts clean.
        assertShowing(SleepTimeDialog.TAG);
        assertTrue(menu(R.id.action_add_station));
        assertShowing(EditStationDialog.TAG);
    }

    /**
     * The service's events reach the list and the player panel: the connecting station says so,
     * the playing one is marked, and a stop takes the mark away.
     */
    @Test
    public void serviceEventsMarkStationAndPanel() {
        int id = RadioList.getInstance().searchForChannel("Sakura Wave").id;
        // While connecting, the station's URL line shows the connecting message, and its selection
        // marker has a background.
        sendEvent(new Intent(RadioService.EVENT_START_CONNECTING), id);
        assertEquals(activity.getString(R.string.connecting_to_stream), text(row("Sakura Wave"), R.id.tvListStationUrl));
        assertNotNull(row("Sakura Wave").findViewById(R.id.selected).getBackground());

        sendEvent(new Intent(RadioService.EVENT_START_PLAYBACK), id);
        sendEvent(new Intent(RadioService.EVENT_SONG_INFO).putExtra("radioTitle", "Sakura Wave")
                .putExtra("songInfoArtist", "Artist").putExtra("songInfoTitle", "Title"), id);
        // After playback and song info, the URL line shows the station's own text again instead of
        // the connecting message.
        assertEquals("sakura-wave.example", text(row("Sakura Wave"), R.id.tvListStationUrl));
        assertNotNull(row("Sakura Wave").findViewById(R.id.selected).getBackground());
        // Only the active station's marker has a background.
        assertNull(row("Anisong Express").findViewById(R.id.selected).getBackground());
        // The panel builds "Artist - Title" from the two song extras.
        assertEquals("Artist - Title", text(activity.getWindow().getDecorView(), R.id.tvControlsSong));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnControlsStop).getVisibility());

        // After a stop, the marker is cleared and the panel offers Play again.
        sendEvent(new Intent(RadioService.EVENT_STOP_PLAYBACK), id);
        assertNull(row("Sakura Wave").findViewById(R.id.selected).getBackground());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnControlsPlay).getVisibility());
    }

    /**
     * A tap on a favourite's star only hints; a long press toggles it off. A long press on a
     * built-in station opens no editor.
     */
    @Test
    public void longPressesToggleFavoriteAndEditOnlyCustomStations() {
        row("Sakura Wave").findViewById(R.id.btnToggleFavorite).performClick();
        ShadowLooper.idleMainLooper();
        // The first click starts the favourite. The second click, on a station that is now a
        // favourite, only shows a hint toast and leaves the favourite in place.
        row("Sakura Wave").findViewById(R.id.btnToggleFavorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.fav_remove_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("# Favorites", rows().get(0));

        // A long press removes the favourite. Favorites was its only group entry, so J-Pop becomes
        // the first group again.
        row("Sakura Wave").findViewById(R.id.btnToggleFavorite).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("# J-Pop & Anisong", "Sakura Wave"), rows().subList(0, 2));

        row("Sakura Wave").findViewById(R.id.listItem).performLongClick();
        ShadowLooper.idleMainLooper();
        // No editor fragment is added for a built-in station.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EditStationDialog.TAG));
    }

    /**
     * Groups keep their open or closed state by name when a new group moves them down.
     */
    @Test
    public void groupsKeepExpansionWhenFavoritesGroupAppears() {
        ExpandableListView list = list();
        list.collapseGroup(0); // J-Pop & Anisong
        list.expandGroup(1);   // Chill & Lo-Fi
        ShadowLooper.idleMainLooper();
        // The group count is taken before the new Favorites group appears.
        int groups = list.getExpandableListAdapter().getGroupCount();

        // With J-Pop collapsed and Chill open, the rows begin with the J-Pop header, then the
        // Chill header, then Chill's first station, which is index 2.
        row(rows().get(2)).findViewById(R.id.btnToggleFavorite).performClick(); // first of Chill & Lo-Fi
        ShadowLooper.idleMainLooper();
        assertEquals(groups + 1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));  // Favorites, open by default
        assertFalse(list.isGroupExpanded(1)); // J-Pop & Anisong
        assertTrue(list.isGroupExpanded(2));  // Chill & Lo-Fi
    }

    private boolean menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The handled flag is returned rather than asserted, so each caller asserts it.
        boolean done = toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        return done;
    }

    private void assertShowing(String tag) {
        // findFragmentByTag gives null when no fragment has the tag, and the tag is used as the
        // failure message.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(tag, dialog.getDialog().isShowing());
        // Dismissing and idling leave no dialog behind for the next menu item.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private void fillStationDialog(String name, String url) {
        // The dialog must already be showing under its tag.
        EditStationDialog fragment = (EditStationDialog) activity.getSupportFragmentManager().findFragmentByTag(EditStationDialog.TAG);
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.etStationName)).setText(name);
        if (url != null)
            ((EditText) dialog.findViewById(R.id.etStreamUrl)).setText(url);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void sendEvent(Intent event, int channelId) {
        // Every event names the station it concerns through the channelId extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(event.putExtra("channelId", channelId));
        ShadowLooper.idleMainLooper();
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.listView);
    }

    /**
     * What the list shows, top to bottom: "# name" for a group header, the name for a station.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A child is either a group header or a station row, never both.
            TextView header = child.findViewById(R.id.tvHeaderTitle);
            if (header != null)
                rows.add("# " + header.getText());
            else
                rows.add(((TextView) child.findViewById(R.id.tvListStationTitle)).getText().toString());
        }
        return rows;
    }

    private View row(String name) {
        ViewGroup list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Checks both the header text and the station name, so a group header can be found by
            // its name as well.
            for (int id : new int[]{R.id.tvHeaderTitle, R.id.tvListStationTitle}) {
                TextView text = child.findViewById(id);
                if (text != null && name.contentEquals(text.getText()))
                    return child;
            }
        }
        throw new AssertionError(name + " not in " + rows());
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing under the parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
