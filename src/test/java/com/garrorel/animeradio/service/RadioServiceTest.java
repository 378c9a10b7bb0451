/*
 * Runs RadioService end to end against a local SHOUTcast-style server. ServiceRunner stands in for
 * the system and records the service's events as strings. Each test resets statics, starts a fresh
 * server and runner, and drives the service through RadioHelper, intents, broadcasts, the media
 * session callback or a media browser client, then waits for an expected event string. The tests
 * cover start, stop and pause, station stepping, connection retries and reconnects, media buttons,
 * headphone unplugging, browsing and search.
 */
package com.garrorel.animeradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.garrorel.animeradio.TestSupport;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private static final String ONE = "Artist One - Song One";
    private static final String TWO = "Artist Two - Song Two";

    private IcyTestServer server;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // The four titles come one per metadata block in this order. The middle two are expected
        // never to surface as songs: one has an empty artist and the other an error text.
        server = new IcyTestServer(ONE, " - No Artist", "ErrorCode - 404", TWO);
        runner = new ServiceRunner();
    }

    @After
    public void tearDown() {
        // The runner goes first, stopping playback and any pending reconnect before the server's
        // sockets close.
        runner.close();
        server.close();
    }

    private RadioChannel play(RadioChannel channel) throws InterruptedException {
        RadioHelper.playStream(runner.app, channel.id, channel.name);
        // play() blocks until the service reports playback of that station, failing after 5 s.
        runner.await("playback:" + channel.id, 5000);
        return channel;
    }

    @Test
    public void cachedArtworkIsHandedToTheCallback() {
        Bitmap artwork = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The cache key is the search text with "_artwork" appended. With the bitmap already
        // cached, getImage is expected to return it at once and also pass it to the callback.
        ImageLoader.getInstance().getMemoryCache().put("Artist Title_artwork", artwork);
        Bitmap[] delivered = new Bitmap[1];
        assertSame(artwork, ArtworkLoader.getImage("Artist Title", (hash, bitmap) -> delivered[0] = bitmap));
        assertSame(artwork, delivered[0]);
    }

    @Test
    public void playStreamPlaysShowsAndRecordsSongsThenStopsOnSecondPlay() throws Exception {
        RadioChannel station = play(ServiceRunner.addStation("Test FM", server.url()));
        // Connecting is reported before playback starts.
        assertTrue(runner.events.indexOf("connecting:" + station.id) < runner.events.indexOf("playback:" + station.id));

        runner.await("song:" + TWO, 5000);
        assertTrue(runner.events.indexOf("song:" + ONE) < runner.events.indexOf("song:" + TWO));
        // Neither filtered title shows up in any event.
        assertTrue(runner.events.stream().noneMatch(e -> e.contains("No Artist") || e.contains("ErrorCode")));
        // the player's thread posts the notification just after the song's event
        runner.until("notification", () -> TWO.equals(notificationText()), 2000);
        // The notification's title is the station name, while its text is the song.
        assertEquals(station.name, shadowOf(runner.service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        List<String> history = new ArrayList<>();
        for (HistoryItem item : RadioList.getInstance().getHistory())
            history.add(item.artist + " - " + item.track + " @" + item.stationId);
        // History order isn't checked here, so the entries are sorted, and "Artist One" comes
        // before "Artist Two".
        history.sort(null);
        assertEquals(List.of(ONE + " @" + station.id, TWO + " @" + station.id), history);

        // Playing the station that is already playing toggles it off, to STOPPED.
        RadioHelper.playStream(runner.app, station.id, station.name);
        runner.await("stop:" + station.id, 5000);
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
    }

    private String notificationText() {
        Notification notification = shadowOf(runner.service()).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pauseFromNotificationThenPlayResumesSameStation() throws Exception {
        RadioChannel station = play(ServiceRunner.addStation("Test FM", server.url()));

        runner.app.startService(new Intent(runner.app, RadioService.class).setAction(RadioService.ACTION_PAUSE_PLAYBACK));
        runner.await("stop:" + station.id, 5000);
        // Pausing leaves the state PAUSED, not STOPPED, and takes the service out of the
        // foreground.
        assertEquals(RadioService.PlaybackState.PAUSED, RadioService.playbackState);
        assertTrue(shadowOf(runner.service()).isForegroundStopped());

        runner.events.clear();
        // Without a station id, playStream resumes the current station, which must be the paused
        // one.
        RadioHelper.playStream(runner.app);
        runner.await("playback:" + station.id, 5000);
    }

    @Test
    public void sessionStopStopsSoTheNextPlayStartsAgain() throws Exception {
        RadioChannel station = play(ServiceRunner.addStation("Test FM", server.url()));
        // The session's stop is called directly, as a media controller would call it.
        runner.service().mediaSessionCallback.onStop();
        runner.await("stop:" + station.id, 5000);
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);

        runner.events.clear();
        // After a stop, the same station starts again rather than being toggled off as in the
        // second-play case above.
        play(station);
    }

    @Test
    public void nextAndPreviousPlayNeighbouringStationsAndSessionShowsThem() throws Exception {
        ServiceRunner.addStation("Test A", server.url());
        RadioChannel b = play(ServiceRunner.addStation("Test B", server.url()));
        RadioChannel c = ServiceRunner.addStation("Test C", server.url());
        // Waits for the last title, so the station has run through its whole metadata sequence
        // before switching.
        runner.await("song:" + TWO, 5000);

        runner.events.clear();
        // B is current, so next plays C, the station added after it.
        RadioHelper.playNextStation(runner.app);
        runner.await("playback:" + c.id, 5000);
        runner.await("song:" + TWO, 5000);
        assertEquals(c, RadioList.getInstance().getCurrentChannel());
        MediaMetadataCompat metadata = runner.sessionMetadata();
        // The session title is the station name, compared after trimming surrounding whitespace.
        assertEquals(c.name, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).trim());
        // The artist field holds the whole StreamTitle text, artist and song together.
        assertEquals(TWO, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        RadioHelper.playPrevStation(runner.app);
        runner.await("playback:" + b.id, 5000);
        assertEquals(b, RadioList.getInstance().getCurrentChannel());
    }

    @Test
    public void refusedStationRetriesThenShowsErrorAndStops() throws Exception {
        // The attempt counter starts at 9 rather than 0, which keeps the retry run short; the four
        // connecting events counted below follow from it.
        TestSupport.setStatic(RadioService.class, "connectionAttempts", 9);
        // refusedUrl() gives a loopback port with nothing listening, so each connect is refused at
        // once.
        RadioChannel station = ServiceRunner.addStation("Dead FM", IcyTestServer.refusedUrl());

        RadioHelper.playStream(runner.app, station.id, station.name);
        // The wait is longer here, as the retries come one after another before the final stop.
        runner.await("stop:" + station.id, 10000);

        // the player's attempt, the retry's, and a connecting event before each retry
        assertEquals(4, runner.events.stream().filter(e -> e.equals("connecting:" + station.id)).count());
        // Giving up shows the network error as a toast.
        assertEquals(runner.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
    }

    @Test
    public void droppedStreamReconnects() throws Exception {
        server.close();
        // This server ends each connection after 20 blocks, about 20,000 audio bytes, like a
        // station dropping its listeners.
        server = new IcyTestServer(20, ONE);
        RadioChannel station = play(ServiceRunner.addStation("Test FM", server.url()));

        runner.events.clear();
        // A playback event after the list is cleared can only come from a reconnect, and the
        // second accepted connection on the server shows the player dialled again.
        runner.await("playback:" + station.id, 10000);
        assertEquals(2, server.connections.get());
    }

    @Test
    public void mediaButtonNextPlaysNextStationAndUnpluggedHeadphonesStopIt() throws Exception {
        play(ServiceRunner.addStation("Test A", server.url()));
        RadioChannel b = ServiceRunner.addStation("Test B", server.url());
        ServiceRunner.addStation("Test C", server.url());

        ComponentName receiver = new ComponentName(runner.app, MediaButtonIntentReceiver.class);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // A media-button broadcast with KEYCODE_MEDIA_NEXT goes to the app's receiver, which plays
        // the station after A.
        runner.app.sendBroadcast(button);
        runner.await("playback:" + b.id, 5000);

        // a broadcast without an action is passed over
        runner.app.sendBroadcast(new Intent().setComponent(receiver));
        // Unplugged headphones stop playback of B.
        runner.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setComponent(receiver));
        runner.await("stop:" + b.id, 5000);
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
    }

    @Test
    public void browserListsGroupsThenTheirStations() throws Exception {
        RadioChannel a = ServiceRunner.addStation("Test A", server.url());
        MediaBrowserCompat browser = connectBrowser();
        assertEquals(RadioService.ROOT_ID, browser.getRoot());

        List<String> names = new ArrayList<>();
        for (GroupItem group : RadioList.getInstance().getGroups())
            names.add(group.name);
        // The root's children are the group names, in getGroups() order.
        assertEquals(names, load(browser, RadioService.ROOT_ID));
        // Parent "0" is the first group, here the custom stations, whose playable items read "id
        // name".
        assertEquals(List.of(a.id + " " + a.name), load(browser, "0"));
        browser.disconnect();
    }

    /**
     * Connects as a media browser client (Android Auto, a watch) does, which starts the service's
     * media session.
     */
    private MediaBrowserCompat connectBrowser() {
        ComponentName component = new ComponentName(runner.app, RadioService.class);
        // Registers the service's binder with Robolectric, so the browser's bindService reaches
        // this service instance.
        shadowOf(runner.app).setComponentNameAndServiceForBindService(component,
                runner.service().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        // Ties this app's package to the test's uid, so the media browser service can match the
        // connecting client to a package.
        shadowOf(runner.app.getPackageManager()).setPackagesForUid(Process.myUid(), runner.app.getPackageName());

        MediaBrowserCompat browser = new MediaBrowserCompat(runner.app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Each deliver() idles the main looper, where the binding and connect callbacks run; 100
        // rounds bound the wait.
        for (int i = 0; i < 100 && !browser.isConnected(); i++)
            runner.deliver();
        assertTrue(browser.isConnected());
        return browser;
    }

    private List<String> load(MediaBrowserCompat browser, String parent) throws Exception {
        List<String> items = new ArrayList<>();
        // A list stands in for a flag, as the anonymous callback can't assign a local variable.
        List<Boolean> done = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children)
                    items.add(item.isBrowsable() ? String.valueOf(item.getDescription().getTitle())
                            : item.getMediaId() + " " + item.getDescription().getTitle());
                done.add(true);
            }
        });
        for (int i = 0; i < 100 && done.isEmpty(); i++)
            runner.deliver();
        browser.unsubscribe(parent);
        // Exactly one load must have come.
        assertEquals(List.of(true), done);
        return items;
    }

    @Test
    public void sessionPlaysFromMediaIdAndSearch() throws Exception {
        RadioChannel a = ServiceRunner.addStation("Test A", server.url());
        RadioChannel b = ServiceRunner.addStation("Test B", server.url());
        // only the custom stations are listed, so a random pick can't reach the built-in ones
        for (GroupItem group : RadioList.getInstance().getStationGroups())
            group.isVisible = false;
        // Drops the cached groups, so the hidden built-in groups leave the browse tree before the
        // browser connects.
        RadioList.getInstance().invalidateCache();
        // Connecting starts the media session that the calls below go through and whose token is
        // read at the end.
        MediaBrowserCompat browser = connectBrowser();

        // Media ids are station ids as strings.
        runner.service().mediaSessionCallback.onPlayFromMediaId(String.valueOf(a.id), null);
        runner.await("playback:" + a.id, 5000);

        // An empty search picks a listed station. With A playing and only A and B listed, B is
        // expected.
        runner.service().mediaSessionCallback.onPlayFromSearch("", null);
        runner.await("playback:" + b.id, 5000);

        runner.service().mediaSessionCallback.onPlayFromSearch("no such station", null);
        // Runs what the failed search posted, without waiting for any event.
        runner.deliver();
        assertEquals(RadioService.PlaybackState.STOPPED, RadioService.playbackState);
        PlaybackStateCompat state = new MediaControllerCompat(runner.app, runner.service().getSessionToken()).getPlaybackState();
        // A failed search leaves the session in STATE_ERROR, with the search error text as its
        // message.
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals(runner.app.getString(R.string.search_error), state.getErrorMessage());
        browser.disconnect();
    }
}
