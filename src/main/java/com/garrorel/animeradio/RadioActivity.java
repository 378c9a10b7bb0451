/*
 * Runs the main screen. onCreate binds the toolbar and player panel, shows the current station
 * and, on a fresh start, puts the station list in the fragment area. Between onStart and onStop a
 * RadioHelper feeds radioEventsListener, whose callbacks redraw the panel through updateControls
 * and mark the connecting or playing station on the list fragment when it is found by tag. Play
 * and stop reach the service through RadioHelper's static calls, and fragments use the public
 * helpers to swap screens, go back and show or hide the toolbar and panel.
 */
package com.garrorel.animeradio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.ui.fragments.DockModeFragment;
import com.garrorel.animeradio.ui.fragments.HistoryFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The main screen: a toolbar, the fragment area that starts with the station list, and a small
 * player panel with the station, the song and play/stop. It follows the service while started, and
 * passes the connecting and playing station on to the station list.
 */
public class RadioActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private View controlsPanel;
    private TextView tvControlsStation;
    private TextView tvControlsSong;
    private View btnControlsPlay;
    private View btnControlsStop;

    /**
     * Created once in onCreate with the listener below; register in onStart and unregister in
     * onStop tie event delivery to the time the activity is started.
     */
    private RadioHelper radioHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        controlsPanel = findViewById(R.id.controlsPanel);
        tvControlsStation = findViewById(R.id.tvControlsStation);
        tvControlsSong = findViewById(R.id.tvControlsSong);
        btnControlsPlay = findViewById(R.id.btnControlsPlay);
        btnControlsStop = findViewById(R.id.btnControlsStop);

        // Play restarts whichever channel RadioList holds as current at the moment of the tap, not
        // the one shown when the activity was made.
        btnControlsPlay.setOnClickListener(v -> playStream(RadioList.getInstance().getCurrentChannel()));
        btnControlsStop.setOnClickListener(v -> stopChannel());

        RadioChannel channel = RadioList.getInstance().getCurrentChannel();
        // Until the service reports its state, the panel shows the current station as not playing,
        // or keeps the station text as it is when there is no current channel.
        updateControls(false, channel != null ? channel.name : null, getString(R.string.controls_not_playing));

        // The up arrow follows each change of the back stack; the direct call sets it for the
        // stack as it stands after a recreation.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateHomeButton);
        updateHomeButton();

        radioHelper = new RadioHelper(this, radioEventsListener);

        // After a recreation the fragment manager brings back the fragments itself.
        if (savedInstanceState == null)
            showFragment(StationsListFragment.getInstance(), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        radioHelper.register(true);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop keeps callbacks from touching this activity's views
        // once it is no longer started.
        radioHelper.unregister();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_history) {
            // Choosing History again while it is showing does not push a second copy onto the back
            // stack.
            if (!isFragmentVisible(HistoryFragment.class))
                showFragment(HistoryFragment.getInstance(), true);
            return true;
        } else if (id == R.id.action_dock_mode) {
            // Dock mode is pushed every time, so Back returns to whatever screen was there.
            showFragment(DockModeFragment.getInstance(true), true);
            return true;
        } else if (id == R.id.action_sleep_timer) {
            SleepTimeDialog.newInstance().show(getSupportFragmentManager(), SleepTimeDialog.TAG);
            return true;
        } else if (id == R.id.action_add_station) {
            // A blank custom station with id 0 and null type goes to the editor, with the station
            // list as its target, which is null if the list is not in the fragment manager.
            EditStationDialog.newInstance(new RadioChannel(0, "", "", null), getStationsListFragment())
                    .show(getSupportFragmentManager(), EditStationDialog.TAG);
            return true;
        } else if (id == R.id.action_help) {
            EventBus.getDefault().post(new EventShowHelp());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks up as handled here.
        navigateUp();
        return true;
    }

    /***************************************************************
     * For the fragments
     ***************************************************************/

    public void playStream(RadioChannel channel) {
        RadioHelper.playStream(this, channel.id, channel.name);
    }

    public void stopChannel() {
        RadioHelper.stopPlayback(this, false);
    }

    /**
     * Puts the fragment in the fragment area in place of the one there, tagged with its class's
     * simple name. With addToBackStack, Back (and navigateUp) brings the previous one again.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // The simple class name is both the fragment tag and the back stack entry name, so a
        // screen's lookup and its entry share one key.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Back to the previous screen; on the first screen it closes the activity.
     */
    public void navigateUp() {
        // With one entry, say History over the list, Back pops to the list; with none, the
        // activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    public boolean isFragmentVisible(Class<?> fragmentClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // isInstance also matches subclasses, and a fragment that is added but hidden or not
            // yet shown does not count.
            if (fragmentClass.isInstance(fragment) && fragment.isVisible())
                return true;
        }
        return false;
    }

    public void showToolbar() {
        getSupportActionBar().show();
    }

    public void hideToolbar() {
        getSupportActionBar().hide();
    }

    public void showControls() {
        controlsPanel.setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        controlsPanel.setVisibility(View.GONE);
    }

    /***************************************************************
     * Private methods
     ***************************************************************/

    private StationsListFragment getStationsListFragment() {
        // Found only when StationsListFragment.TAG equals the simple class name showFragment tags
        // with; null when the list is not in the manager, which the listener callbacks check for.
        return (StationsListFragment) getSupportFragmentManager().findFragmentByTag(StationsListFragment.TAG);
    }

    private void updateHomeButton() {
        // Up shows exactly when navigateUp would pop rather than finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * A null or empty station keeps the one shown.
     */
    private void updateControls(boolean playing, String station, String song) {
        if (!TextUtils.isEmpty(station))
            tvControlsStation.setText(station);
        tvControlsSong.setText(song);
        // Exactly one of play and stop is visible: playing true hides play and shows stop.
        btnControlsPlay.setVisibility(playing ? View.GONE : View.VISIBLE);
        btnControlsStop.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private String getSongText(String artist, String title) {
        // Both empty gives the no-song text; one of them set, for example an artist with no title,
        // goes to RadioService for formatting.
        if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(title))
            return getString(R.string.controls_no_song);
        return RadioService.getLastSongInfo(artist, title);
    }

    private final RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onStartConnecting(int radioId, String radioTitle) {
            // Connecting already counts as playing, so the stop button shows while the stream
            // connects.
            updateControls(true, radioTitle, getString(R.string.connecting_to_stream));
            StationsListFragment fragment = getStationsListFragment();
            if (fragment != null)
                fragment.setConnecting(radioId);
        }

        @Override
        public void onSongInfo(int radioId, String radioTitle, String songArtist, String songTitle) {
            updateControls(true, radioTitle, getSongText(songArtist, songTitle));
        }

        @Override
        public void onStartPlayback(int radioId, int streamHandle, String radioTitle) {
            // Artist and title come from the last ones RadioService kept, as no song info arrives
            // with this event.
            updateControls(true, radioTitle, getSongText(RadioService.lastSongArtist, RadioService.lastSongTitle));
            StationsListFragment fragment = getStationsListFragment();
            if (fragment != null)
                fragment.setPlaying(true, radioId);
        }

        @Override
        public void onBuffering(int percent) {
            // The percent is formatted into the buffering string, while the station name stays as
            // shown.
            updateControls(true, null, getString(R.string.controls_buffering, percent));
        }

        @Override
        public void onStopPlayback(int radioId, String radioTitle, boolean byError) {
            // byError is not shown; the panel returns to not playing and the list gets
            // setPlaying(false) for that station.
            updateControls(false, radioTitle, getString(R.string.controls_not_playing));
            StationsListFragment fragment = getStationsListFragment();
            if (fragment != null)
                fragment.setPlaying(false, radioId);
        }

        @Override
        public void onBufferStatus(int percent) {
        }

        @Override
        public void onLastStatus(boolean isPlaying, int radioId, int streamHandle, String radioTitle, String songArtist, String songTitle) {
            // Applies the service's last known state to panel and list at once; when not playing,
            // any reported song is ignored in favour of the not-playing text.
            updateControls(isPlaying, radioTitle,
                    isPlaying ? getSongText(songArtist, songTitle) : getString(R.string.controls_not_playing));
            StationsListFragment fragment = getStationsListFragment();
            if (fragment != null)
                fragment.setPlaying(isPlaying, radioId);
        }
    };
}
