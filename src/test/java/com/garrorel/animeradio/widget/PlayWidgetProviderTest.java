/*
 * Exercises the home-screen widget provider against Robolectric's ShadowAppWidgetManager. setUp
 * clears the provider's static cache of the last state, sets WorkManager up on two single-thread
 * executors owned by the test, places one small widget with fixed size options, and waits for the
 * status work that placing it enqueues. Tests then either start a real RadioService with an intent
 * so its broadcasts redraw the widget, send widget-update broadcasts directly, or click widget
 * views and read which service or activity was started. tearDown stops the executors, closes
 * WorkManager's database and clears its singletons so the next test's initialize succeeds.
 */
package com.garrorel.animeradio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayWidgetProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * The id Robolectric assigns to the single widget placed in setUp.
     */
    private int widgetId;
    /**
     * Stays null unless a test calls runService; tearDown destroys it only then.
     */
    private ServiceController<RadioService> service;
    /**
     * WorkManager takes separate executors for running work and for its internal tasks.
     */
    private final ExecutorService workExecutor = executor();
    private final ExecutorService taskExecutor = executor();

    /** One thread; what WorkManager still hands it after the test's end is dropped. */
    private static ExecutorService executor() {
        // The queue is unbounded, so a task is rejected only after shutdown, and DiscardPolicy
        // then drops it instead of throwing RejectedExecutionException.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // The widget's cache of the last state is static, as Android makes a provider per broadcast.
        TestSupport.setStatic(PlayWidgetProvider.class, "channelId", -1);
        TestSupport.setStatic(PlayWidgetProvider.class, "artist", "");
        TestSupport.setStatic(PlayWidgetProvider.class, "title", "");
        TestSupport.setStatic(PlayWidgetProvider.class, "channelName", "");
        // channelId -1 with a STOPPED state, as if the widget had not yet heard from the service.
        TestSupport.setStatic(PlayWidgetProvider.class, "playbackState", RadioService.PlaybackState.STOPPED);
        app = RuntimeEnvironment.getApplication();
        // No artwork search on the internet.
        Prefs.getPrefs().edit().putBoolean("pref_look_for_track_image", false).commit();

        // WorkManager is set up before the widget is placed (its onEnabled asks for it), on threads
        // of this test, since WorkManager's Room database refuses the main thread.
        TestSupport.setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        TestSupport.setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        // WorkManager.initialize throws if an instance already exists, which is why both singleton
        // fields are cleared first.
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(workExecutor).setTaskExecutor(taskExecutor).build());

        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(PlayWidgetProvider.class, R.layout.widget_small);
        // Equal minimum and maximum sizes (250 × 110 dp) fix the size the provider sees, so each
        // test gets the same layout.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, size);
        // Waits for the first status work so the service start it records is present before any
        // test runs.
        awaitStatusWork();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        // shutdown lets queued tasks finish while DiscardPolicy drops new ones; each executor then
        // gets up to 10 s to end.
        workExecutor.shutdown();
        taskExecutor.shutdown();
        workExecutor.awaitTermination(10, TimeUnit.SECONDS);
        taskExecutor.awaitTermination(10, TimeUnit.SECONDS);
        // Closes WorkManager's database only after its threads have stopped.
        WorkManagerImpl.getInstance(app).getWorkDatabase().close();
        // Later tests set WorkManager up anew.
        TestSupport.setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        TestSupport.setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    /** The StatusWorker requests, once the first has finished (WorkManager starts work on the main looper). */
    private List<WorkInfo> awaitStatusWork() throws Exception {
        // nanoTime is monotonic, so changes to the wall clock cannot shorten or stretch the 10 s
        // limit.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // get() blocks on the query's future until the list is read.
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("STATUS_WORKER_TAG").get();
            // Also returns when the deadline passes, with whatever list there is, leaving the
            // caller's asserts to report the failure.
            if ((!work.isEmpty() && work.get(0).getState().isFinished()) || System.nanoTime() > deadline)
                return work;
            Thread.sleep(10);
        }
    }

    /** Starts RadioService with the intent, as the system would, and lets its broadcasts arrive. */
    private RadioService runService(Intent intent) {
        // Creates the service with this intent and calls onStartCommand with flags 0 and start id
        // 1.
        service = Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
        // Idling delivers the broadcasts the service sent while starting, which is what redraws
        // the widget.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    private Intent serviceIntent(String action) {
        return new Intent(app, RadioService.class).setAction(action);
    }

    private View view(int id) {
        // getViewFor is read on every call, so it shows the widget's current state rather than a
        // copy taken earlier.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void statusFromTheServiceShowsTheStation() {
        // No song is known yet, so the title is the station's name, the info line is hidden, and
        // the play button shows because the state set in setUp is STOPPED.
        RadioList.getInstance().setCurrentChannel(RadioList.getInstance().getChannel(3));
        runService(serviceIntent(RadioService.ACTION_SEND_STATUS));

        assertEquals("Mecha Beat", text(R.id.tvTitle));
        assertEquals(View.GONE, view(R.id.tvInfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, view(R.id.btnPause).getVisibility());
        assertNotNull(((ImageView) view(R.id.ivLogo)).getDrawable());
        assertNotNull(((ImageView) view(R.id.ivBlurredBg)).getDrawable());
    }

    @Test
    public void songShowsArtistTitleAndTheStationBelow() {
        RadioList.getInstance().setCurrentChannel(RadioList.getInstance().getChannel(5));
        // Set before the service runs so its status reports playing, which makes the pause button
        // appear.
        RadioService.playbackState = RadioService.PlaybackState.PLAY;
        RadioService radioService = runService(serviceIntent(RadioService.ACTION_SEND_STATUS));

        // Hands a song to the service directly, without any stream being played.
        radioService.playerReceiveSongTitle("Artist", "Title");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist - Title", text(R.id.tvTitle));
        assertEquals("Tsukimi Night", text(R.id.tvInfo));
        assertEquals(View.VISIBLE, view(R.id.tvInfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
    }

    @Test
    public void updatesWithoutAnArtistShowTheStation() {
        for (RadioService.PlaybackState state : new RadioService.PlaybackState[]{RadioService.PlaybackState.PLAY,
                RadioService.PlaybackState.STOPPED}) {
            // Only channel id, title and state are sent, with no artist; the state travels as its
            // ordinal.
            app.sendBroadcast(new Intent(app, PlayWidgetProvider.class).setAction(RadioService.ACTION_WIDGET_UPDATE)
                    .putExtra(RadioService.FIELD_CHANNEL_ID, 3).putExtra(RadioService.FIELD_RADIO_TITLE, "Station " + state)
                    .putExtra(RadioService.FIELD_PLAYBACK_STATE, state.ordinal()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Station " + state, text(R.id.tvTitle));
        }
    }

    @Test
    public void playButtonStartsTheServiceWithPlayStream() {
        // Clears the service start made by the status work from setUp, so the next started service
        // is the click's own.
        shadowOf(app).clearStartedServices();
        view(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals(RadioService.ACTION_PLAY_STREAM, started.getAction());
    }

    @Test
    public void otherButtonsSendTheirOwnActionsAndTheWidgetOpensTheApp() {
        shadowOf(app).clearStartedServices();
        int[] buttons = {R.id.btnPause, R.id.btnNext, R.id.btnPrev};
        String[] actions = {RadioService.ACTION_PAUSE_PLAYBACK, RadioService.ACTION_PLAY_NEXT_STREAM,
                RadioService.ACTION_PLAY_PREV_STREAM};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Started services come back in the order they were started, one per button.
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
        }

        // Clicking the whole widget opens RadioActivity.
        view(R.id.rlWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadioActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onEnabledEnqueuesStatusWorkerAndItsRunMakesTheServiceSendStatus() throws Exception {
        // Placing the first widget (setUp) called onEnabled.
        List<WorkInfo> work = awaitStatusWork();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

        // The status work started RadioService with SEND_STATUS; nothing in this test cleared that
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.ACTION_SEND_STATUS, started.getAction());

        List<Intent> events = new ArrayList<>();
        // Registered before the service runs so its first EVENT_STATUS broadcast is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(RadioService.EVENT_STATUS));
        runService(started);

        assertFalse(events.isEmpty());
        // The first status event and the widget's title must name the same station.
        assertEquals("Sakura Wave", events.get(0).getStringExtra(RadioService.FIELD_RADIO_TITLE));
        assertEquals("Sakura Wave", text(R.id.tvTitle));
    }
}
