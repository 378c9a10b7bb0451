/*
 * Shows the song history in a sticky-header list and lets the user act on a tapped entry: web
 * search, YouTube search, copy to clipboard or share. initFragment creates the adapter and
 * registers a RadioHelper whose listener refreshes the list when song info or the last playback
 * status arrives; releaseFragment unregisters it. The Clear menu item empties the shared RadioList
 * history after a confirmation dialog. A help event shows a tooltip over the list while the
 * fragment is visible.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.garrorel.animeradio.adapters.HistoryAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.base.ui.fragments.BaseFragmentWithMenu;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.TooltipUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import androidx.lifecycle.viewmodel.CreationExtras;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends BaseFragmentWithMenu {

    /**
     * Marked for ButterKnife injection. initFragment dereferences it, so it must already be bound
     * when initFragment runs.
     */
    @BindView(R.id.listView)
    StickyListHeadersListView listView;

    HistoryAdapter historyAdapter;
    private RadioHelper radioHelper;
    /**
     * Passes the adapter item at the tapped position to the static menu. A null item is ignored
     * there.
     */
    private AdapterView.OnItemClickListener onHistoryItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showHistoryItemMenu(getContext(), historyAdapter.getItem(position));
        }
    };

    public static Fragment getInstance() {
        return new HistoryFragment();
    }

    /**
     * Gives default ViewModel factories an empty extras object instead of the one the fragment
     * would supply.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_history;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.history_menu;
    }

    @Override
    protected void setupOptionsMenu(Menu menu) {

    }

    /**
     * Returns false for any item other than Clear, which leaves it to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            clearHistory();
            return true;
        }
        return false;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        showControls();
        showToolbar();
        setTitle(R.string.history);

        historyAdapter = new HistoryAdapter(getContext());
        listView.setAdapter(historyAdapter);

        // radioEventsListener is initialized where it is declared, so it is already non-null when
        // it is passed here.
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(false);

        listView.setOnItemClickListener(onHistoryItemClick);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void releaseFragment() {

        // radioHelper is only assigned in initFragment, so this needs initFragment to have run
        // first.
        radioHelper.unregister();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {

        // Hidden instances ignore the event, so only a visible history screen shows its tooltip.
        if (isVisible())
            showToolTips(true);
    }

    private void clearHistory() {

        // The history is cleared only from the positive button. A null negative listener just
        // dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_clear_history)
                .setMessage(R.string.delete_history_confirmation)
                .setPositiveButton(android.R.string.yes, (dlg, i) -> {
                    RadioList.getInstance().clearHistory();
                    // The adapter is told to redraw after the shared history is emptied.
                    historyAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public static void showHistoryItemMenu(Context context, HistoryItem item) {

        if (item == null)
            return;

        // For example, artist "A" and track "B" give "A - B". Java string concatenation turns a
        // null artist into "null - B".
        final String title = item.artist + " - " + item.track;

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.what);
        b.setItems(R.array.song_menu, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The cases follow the order of R.array.song_menu, so reordering that array
                // changes which action runs.
                switch (which) {
                    case 0:
                        webSearchSong(context, title);
                        break;
                    case 1:
                        youtubeSearch(context, title);
                        break;
                    case 2:
                        AppUtils.copyToClipboard(context, title);
                        break;
                    case 3:
                        shareSong(context, title);
                        break;
                }
            }
        });
        b.create().show();
    }

    /**
     * If no app handles a web search, startActivity throws. The exception is caught and a toast is
     * shown instead.
     */
    private static void webSearchSong(Context context, String songName) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, songName);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First tries the YouTube app by package name. If that throws, it falls back to the web
     * results page, with the query encoded, so "A - B" becomes "A%20-%20B".
     */
    private static void youtubeSearch(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        intent.putExtra("query", query);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppUtils.openURL(context, "http://www.youtube.com/results?lclk=video&search_query=" + Uri.encode(query));
        }


    }

    private static void shareSong(Context context, String title) {

        // Fills the @song@ and @link@ placeholders of the share text with the song title and the
        // app URL.
        AppUtils.shareDialog(context, context.getString(R.string.share_song_text)
                .replace("@song@", title)
                .replace("@link@", AppUtils.getAppUrl()));
    }

    private void showToolTips(boolean showGotItButton) {

        TooltipUtils.showTooltip(getContext(), 400, listView, getString(R.string.tooltip_history), Tooltip.Gravity.CENTER, showGotItButton);
    }

    /**
     * Only song info and the last-status callback refresh the list. The other callbacks are
     * intentionally empty.
     */
    RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int radioId, String radioTitle) {

        }

        @Override
        public void onSongInfo(int radioId, String radioTitle, String songArtist, String songTitle) {
            historyAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStartPlayback(int radioId, int streamHandle, String radioTitle) {

        }

        @Override
        public void onBuffering(int percent) {
        }

        @Override
        public void onStopPlayback(int radioId, String radioTitle, boolean byError) {
        }

        @Override
        public void onBufferStatus(int percent) {
        }

        @Override
        public void onLastStatus(boolean isPlaying, int radioId, int streamHandle, String radioTitle, String songArtist, String songTitle) {
            historyAdapter.notifyDataSetChanged();
        }
    };
}
