/*
 * Drives dock mode end to end while controlling exactly when RadioService sees each command. setUp
 * starts a daemon acceptor that answers every connection with an ICY header and endless silence,
 * points the proxy preferences at it, and only creates the service. Each test then builds its own
 * RadioActivity and opens dock mode. Intents the UI starts are recorded by Robolectric and reach
 * onStartCommand only when serve() hands them over, so every serve() call returns exactly the
 * commands sent since the previous one. waitFor polls with real sleeps because the player and the
 * stream server run on other threads.
 */
package com.garrorel.animeradio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.fragments.EQSettingsFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Dock mode opened from RadioActivity's menu. The commands it starts RadioService with go to a
 * real RadioService; its player reaches the built-in streams through the proxy setting, which
 * points at a loopback server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class DockModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket server;
    private ServiceController<RadioService> service;
    /**
     * Raised for each command handed to the service, so each onStartCommand call gets its own
     * start id.
     */
    private int startId = 0;
    private RadioActivity activity;
    private RadioList radioList;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Port 0 asks the system for a free port, with a backlog of 50, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::serveStreams);
        // A daemon thread, so an accept that is still blocked does not keep the JVM alive. Closing
        // the server in tearDown makes accept throw and ends the loop.
        acceptor.setDaemon(true);
        acceptor.start();
        // commit writes synchronously, so the proxy setting is already stored when the service and
        // the activity are created.
        Prefs.getPrefs().edit().putBoolean("use_proxy", true)
                .putString("proxy_server", "127.0.0.1:" + server.getLocalPort()).commit();
        // The service is created but never started by Robolectric; commands reach it only through
        // serve().
        service = Robolectric.buildService(RadioService.class).create();
        radioList = RadioList.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.close();
    }

    @Test
    public void opensWithEveryStationAndTheCurrentOneCentred() {
        // Index 3, so the list must hold at least four stations; picking one that is not first
        // shows the carousel really moves to the current station.
        RadioChannel current = radioList.getList().get(3);
        radioList.setCurrentChannel(current);
        openDockMode();

        RecyclerView rv = activity.findViewById(R.id.rvStations);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(radioList.getList().size(), rv.getAdapter().getItemCount());
        // The image's content description carries the station name, which is how the test
        // identifies the centred item.
        assertEquals(current.name, centreItem(rv).findViewById(R.id.ivImage).getContentDescription());
    }

    @Test
    public void nextCentresAndPlaysTheNextStation() {
        openDockMode();
        // Worked out before the click, relative to the current channel, which is the one the click
        // moves away from.
        RadioChannel next = radioList.getNextChannel();

        activity.findViewById(R.id.btnNext).performClick();
        assertPlays(next, serve());
        RecyclerView rv = activity.findViewById(R.id.rvStations);
        // The carousel scrolls on the main looper over several frames, so the test polls until the
        // new station is drawn in the middle.
        waitFor(() -> next.name.equals(centreItem(rv).findViewById(R.id.ivImage).getContentDescription()));
        assertEquals(next, radioList.getCurrentChannel());
        // settling on it plays nothing more (a second play would stop it)
        assertEquals(new ArrayList<Intent>(), serve());
    }

    @Test
    public void stopStops() {
        openDockMode();
        // serve() hands the play command over; the stop button only appears once the UI learns
        // that playback has started, hence the wait.
        activity.findViewById(R.id.btnPlay).performClick();
        serve();
        View btnStop = activity.findViewById(R.id.btnStop);
        waitFor(() -> btnStop.getVisibility() == View.VISIBLE);

        btnStop.performClick();
        List<Intent> sent = serve();

        // Index 0 is the first command other than a status request, so the stop must come before
        // anything else the click sends.
        assertEquals(RadioService.ACTION_STOP_PLAYBACK, sent.get(0).getAction());
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, btnStop.getVisibility());
    }

    @Test
    public void dragOnTheSpectrumSetsTheVolumeAndSavesItWhenItEnds() {
        openDockMode();
        View spectrum = activity.findViewById(R.id.spectrumView);
        // The view's measured width after layout; the x positions below are fractions of it.
        float width = spectrum.getWidth();

        touch(spectrum, MotionEvent.ACTION_DOWN, width / 2);
        // Volume follows the horizontal position as a fraction of the width: a move to width/4
        // gives 0.25.
        touch(spectrum, MotionEvent.ACTION_MOVE, width / 4);
        List<Intent> moved = serve();
        assertEquals(1, moved.size());
        assertVolume(moved.get(0), 0.25f);
        // During the drag the volume is only sent to the service; nothing is saved yet.
        assertFalse(Prefs.getPrefs().contains("pref_eq_volume"));

        touch(spectrum, MotionEvent.ACTION_UP, width / 4);
        // Releasing the touch sends the value once more and only then stores it.
        assertVolume(serve().get(0), 0.25f);
        assertEquals(0.25f, Prefs.getPrefs().getFloat("pref_eq_volume", 1f), 0.001f);
    }

    @Test
    public void eqButtonOpensTheEqualizer() {
        openDockMode();
        activity.findViewById(R.id.btnEQ).performClick();
        // Idles so the fragment transaction started by the click is committed before the container
        // is inspected.
        idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(shown instanceof EQSettingsFragment);
        assertTrue(shown.isVisible());
    }

    /**
     * The station the carousel settles on plays, as does a side station tapped; each once, since
     * a second play of a connecting station stops it.
     */
    @Test
    public void settledOrTappedStationPlaysOnce() {
        openDockMode();
        RecyclerView rv = activity.findViewById(R.id.rvStations);
        List<RadioChannel> list = radioList.getList();
        int centre = list.indexOf(radioList.getCurrentChannel());
        // Measured from the centred child; the carousel's items are assumed to share this width.
        int itemWidth = centreItem(rv).getWidth();

        // Scrolls by 4/3 of an item (400 px for a 300 px item), past the halfway mark, so the
        // carousel settles on the following station rather than snapping back.
        rv.smoothScrollBy(itemWidth * 4 / 3, 0);
        assertPlays(list.get((centre + 1) % list.size()), serve());

        // The child one item width left of the middle is the station that was centred before the
        // scroll.
        View left = rv.findChildViewUnder(rv.getWidth() / 2f - itemWidth, rv.getHeight() / 2f);
        left.performClick();
        assertPlays(list.get(centre), serve());
        waitFor(() -> list.get(centre).name.equals(centreItem(rv).findViewById(R.id.ivImage).getContentDescription()));
        // Re-centring on the tapped station must not send a second play.
        assertEquals(new ArrayList<Intent>(), serve());
    }

    @Test
    public void closeGoesBackAndEndsFullScreen() {
        openDockMode();
        // Dock mode keeps the screen on while it is shown.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.findViewById(R.id.btnClose).performClick();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof StationsListFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsPanel).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void openDockMode() {
        // setup() takes the activity through create, start and resume; each test builds its own
        // activity.
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_dock_mode);
        // opening it, and the carousel's jump to the current station, play nothing
        assertEquals(new ArrayList<Intent>(), serve());
    }

    /**
     * Hands the commands started so far to the service, then lets the main thread run; returns
     * them without the status requests.
     */
    private List<Intent> serve() {
        List<Intent> sent = new ArrayList<>();
        // Five rounds of idle-then-drain also collect commands started while earlier ones were
        // handled or while the main looper ran; any started after the fifth round stay queued for
        // the next call.
        for (int round = 0; round < 5; round++) {
            idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Status requests are left out of the result but are still handed to the service
                // below.
                if (!RadioService.ACTION_SEND_STATUS.equals(intent.getAction()))
                    sent.add(intent);
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
        return sent;
    }

    private static void idle() {
        // Advances Robolectric's main-looper clock by 200 ms, running every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 10 s, since the condition may depend on threads outside the
        // looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass moves the looper clock on 50 ms and then sleeps 10 ms of real time, so the
            // player's threads also get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The child drawn at the middle of the carousel.
     */
    private static View centreItem(RecyclerView rv) {
        View child = rv.findChildViewUnder(rv.getWidth() / 2f, rv.getHeight() / 2f);
        // findChildViewUnder returns null when no child covers the middle; the assert turns that
        // into a clear failure.
        assertNotNull(child);
        return child;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches at the vertical middle of the view, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertPlays(RadioChannel channel, List<Intent> sent) {
        assertEquals(1, sent.size());
        assertEquals(RadioService.ACTION_PLAY_STREAM, sent.get(0).getAction());
        // A default of -1 makes a missing channel id fail the comparison.
        assertEquals(channel.id, sent.get(0).getIntExtra("channelId", -1));
    }

    private static void assertVolume(Intent intent, float volume) {
        assertEquals(RadioService.ACTION_CHANGE_EQ_PARAM, intent.getAction());
        // Line -3 is the one these volume commands use.
        assertEquals(-3, intent.getIntExtra("eqLine", 0));
        assertEquals(volume, intent.getFloatExtra("eqGain", 0), 0.001f);
    }

    /**
     * Answers every request as a stream of silence until the client goes.
     */
    private void serveStreams() {
        // Ends once tearDown closes the socket: accept throws, the exception is ignored, and
        // isClosed is then true.
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // A thread per connection, so a new stream can be served while an earlier one is
                // still writing.
                Thread t = new Thread(() -> {
                    try (Socket s = socket) {
                        InputStream in = s.getInputStream();
                        // last holds the previous character other than CR, so the header ends at
                        // two LFs in a row whether or not CRs come between them: for "\r\n\r\n"
                        // both CRs are skipped and the second LF follows an LF.
                        int last = 0, c;
                        // the request ends with an empty line
                        while ((c = in.read()) != -1 && !(c == '\n' && last == '\n'))
                            if (c != '\r')
                                last = c;
                        OutputStream out = s.getOutputStream();
                        // A minimal ICY response, a status line and a bitrate header, encoded as
                        // ISO-8859-1.
                        out.write("ICY 200 OK\r\nicy-br: 128\r\n\r\n".getBytes("ISO-8859-1"));
                        byte[] silence = new byte[4096];
                        // Sends 4096 zero bytes every 20 ms until a write throws because the
                        // client has gone; the exception is swallowed and try-with-resources
                        // closes the socket.
                        while (true) {
                            out.write(silence);
                            Thread.sleep(20);
                        }
                    } catch (Exception ignored) {
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (Exception ignored) {
            }
        }
    }
}
