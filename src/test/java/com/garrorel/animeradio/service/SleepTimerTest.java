/*
 * Drives the sleep timer the way a user does and checks what it does to the rest of the app. A
 * station served by the local IcyTestServer is played through ServiceRunner, SleepTimeDialog is
 * opened from RadioActivity's menu, and each test inspects the shared SleepTimerService.INSTANCE,
 * the saved preferences and RadioService's static playback state. setUp resets static state before
 * building the server, runner and activity. tearDown cancels the shared timer before anything
 * else, because INSTANCE outlives each test object and a running timer would otherwise carry into
 * the next test. Tests that check playback call play() before opening the dialog.
 */
package com.garrorel.animeradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private IcyTestServer server;
    private ServiceRunner runner;
    private ActivityController<RadioActivity> activity;

    @Before
    public void setUp() throws Exception {
        // Runs first so the server, runner and activity are all built on reset static state.
        TestSupport.resetStatics();
        server = new IcyTestServer("Artist One - Song One");
        runner = new ServiceRunner();
        activity = Robolectric.buildActivity(RadioActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The timer is a singleton, so it has to be cancelled here explicitly; destroying the
        // activity does not end it.
        SleepTimerService.INSTANCE.cancel();
        activity.pause().stop().destroy();
        runner.close();
        server.close();
    }

    /**
     * Adds a station whose stream URL is the test server, asks RadioHelper to play it, then blocks
     * until the runner records "playback:<id>" (limit 5000). The station is returned so a caller
     * can wait for the matching "stop:<id>" event.
     */
    private RadioChannel play() throws InterruptedException {
        RadioChannel station = ServiceRunner.addStation("Test FM", server.url());
        RadioHelper.playStream(runner.app, station.id, station.name);
        runner.await("playback:" + station.id, 5000);
        return station;
    }

    /**
     * Opens the dialog from the activity's menu, as the user does.
     */
    private SleepTimeDialog openDialog() {
        shadowOf(activity.get()).clickMenuItem(R.id.action_sleep_timer);
        // The menu click only posts the dialog's fragment transaction; idling the main looper
        // commits it, so the lookup by tag finds the dialog instead of null.
        ShadowLooper.idleMainLooper();
        return (SleepTimeDialog) activity.get().getSupportFragmentManager().findFragmentByTag(SleepTimeDialog.TAG);
    }

    private static void click(SleepTimeDialog dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        // Idles after the click so whatever the click posts, such as a dismiss or a timer start,
        // has run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String label(SleepTimeDialog dialog) {
        return ((TextView) dialog.requireView().findViewById(R.id.tvTimeValue)).getText().toString();
    }

    @Test
    public void timerSetInDialogStopsPlaybackWhenItFires() throws Exception {
        RadioChannel station = play();
        SleepTimeDialog dialog = openDialog();
        click(dialog, R.id.btnTime15);
        click(dialog, R.id.btnSet);

        assertTrue(SleepTimerService.INSTANCE.isActive());
        long left = SleepTimerService.INSTANCE.getRemainingTime();
        // 14 to 15 minutes in milliseconds (840000 < left <= 900000), which allows for the time
        // that passed since Set was pressed. The value is the failure message, so a miss prints
        // it.
        assertTrue(left + "", left > 14 * 60000 && left <= 15 * 60000);
        // The preset is stored in minutes (15), not milliseconds.
        assertEquals(15, Prefs.getPrefs().getInt("prefs_last_timer", 0));
        // the session's title tells when playback stops
        RadioHelper.requestStatus(runner.app, false);
        // Lets the status request reach the session before its metadata is read.
        runner.deliver();
        assertTrue(runner.sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE).contains("Sleep at"));

        // what SleepTimerService sends when it fires: the fade-out goes on playing, stop ends it
        runner.app.sendBroadcast(new Intent(Const.ACTION_FADE_OUT));
        runner.deliver();
        assertEquals(RadioService.PlaybackState.PLAY, RadioService.playbackState);
        runner.app.sendBroadcast(new Intent(Const.ACTION_STOP));
        // The stop only counts once the runner has recorded a stop event for this station.
        runner.await("stop:" + station.id, 5000);
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
    }

    @Test
    public void cancelLeavesPlaybackRunning() throws Exception {
        play();
        // Set is pressed without choosing a preset, so the timer starts with whatever value the
        // dialog opens with.
        click(openDialog(), R.id.btnSet);
        assertTrue(SleepTimerService.INSTANCE.isActive());

        // Opened a second time, now to cancel the timer that is running.
        SleepTimeDialog dialog = openDialog();
        click(dialog, R.id.btnCancel);

        assertFalse(SleepTimerService.INSTANCE.isActive());
        // The default of -1 makes this check fail if the key was removed instead of being written
        // as 0.
        assertEquals(0, Prefs.getPrefs().getLong("turnoff_time", -1));
        assertNull(activity.get().getSupportFragmentManager().findFragmentByTag(SleepTimeDialog.TAG));
        runner.deliver();
        assertEquals(RadioService.PlaybackState.PLAY, RadioService.playbackState);
        // No stop event may have been recorded at any point, not merely a playing state at the
        // end.
        assertTrue(runner.events.stream().noneMatch(e -> e.startsWith("stop:")));
    }

    @Test
    public void labelFollowsSeekBarAndPresets() {
        SleepTimeDialog dialog = openDialog();
        // The unit suffix comes from resources, so the expected label follows the string in use.
        String minutes = " " + runner.app.getString(R.string.minutes);
        assertEquals("10" + minutes, label(dialog));

        ((SeekBar) dialog.requireView().findViewById(R.id.sbTime)).setProgress(44);
        // Progress is one less than the minutes shown: 44 displays 45.
        assertEquals("45" + minutes, label(dialog));

        click(dialog, R.id.btnTime30);
        assertEquals("30" + minutes, label(dialog));
        // A preset moves the bar by the same offset: 30 minutes puts it at 29.
        assertEquals(29, ((SeekBar) dialog.requireView().findViewById(R.id.sbTime)).getProgress());
    }
}
