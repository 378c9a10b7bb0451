/*
 * Plays internet radio streams as a media browser service, driving a BASS player and publishing
 * every state change. Commands arrive as start intents, media session callbacks and custom
 * actions, and most of them end in handleMessage or in the start, pause and stop helpers. Those
 * helpers update the shared static playbackState and song fields. Player events return through
 * bassEventListener, which moves the state forward, schedules reconnects with a capped number of
 * attempts and records song metadata. Each change goes out as local broadcasts to the UI, an
 * explicit broadcast to the widget, and the media session's playback state and metadata.
 * initService runs once, from onGetRoot or onStartCommand, and must come before anything that
 * touches prefs, the session or the notification helper; a polling timer pauses playback for phone
 * calls and audio focus changes duck, pause or resume it.
 */
package com.garrorel.animeradio.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.PlayWidgetProvider;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.BASSEventListener;
import com.garrorel.basslib.player.BASSMediaPlayer;
import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.CarHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the audio focus listener through requestAudioFocus and abandonAudioFocus, so
 * onAudioFocusChange receives the focus changes.
 */
public class RadioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "RadioService";
	/**
	 * Reconnect caps used by tryReconnect: 40 attempts when pref_keep_try_reconnect is on, 10
	 * otherwise.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 40;
    private static final int MIN_CONNECTION_ATTEMPTS = 10;
	// base delay before a reconnect attempt
    private static final int RECONNECT_TIMEOUT = 2 * 1000;

	/**
	 * Tag passed to the partial wake lock created in acquireWakeLock.
	 */
	private static final String POWER_TAG = "radio:player_tag";

    /**
     * onLoadChildren returns the top-level media groups for this id and a group's channels for any
     * other id.
     */
    public static final String ROOT_ID = "AnimeRadio";

	/**
	 * Command actions handled by handleMessage; several also serve as media session custom action
	 * ids, so controller buttons reach the same code path.
	 */
	public static final String ACTION_INIT = Dependence.APP_NAME + ".ACTION_INIT";
	public static final String ACTION_PLAY_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_STREAM";
	public static final String ACTION_AUTOSTART = Dependence.APP_NAME + ".ACTION_AUTOSTART";
	public static final String ACTION_PLAY_NEXT_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_NEXT_STREAM";
	public static final String ACTION_PLAY_PREV_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_PREV_STREAM";
	public static final String ACTION_PLAY_RANDOM_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_RANDOM_STREAM";
	public static final String ACTION_STOP_PLAYBACK = Dependence.APP_NAME + ".ACTION_STOP_PLAYBACK";
	public static final String ACTION_SLEEP_TIMER = Dependence.APP_NAME + ".ACTION_SLEEP_TIMER";
	public static final String ACTION_PAUSE_PLAYBACK = Dependence.APP_NAME + ".ACTION_PAUSE_PLAYBACK";
	public static final String ACTION_SEND_STATUS = Dependence.APP_NAME + ".ACTION_SEND_STATUS";
	public static final String ACTION_CHANGE_EQ_PARAM = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_PARAM";
	public static final String ACTION_CHANGE_EQ_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_ENABLED";
	public static final String ACTION_CHANGE_COMPRESSOR_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_COMPRESSOR_ENABLED";
	public static final String ACTION_SET_EQ_PRESET = Dependence.APP_NAME + ".ACTION_SET_EQ_PRESET";
	public static final String ACTION_ADD_TO_FAVORITE = Dependence.APP_NAME + ".ACTION_ADD_TO_FAVORITE";
	public static final String ACTION_STOP_SERVICE_IF_IDLE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE_IF_IDLE";
	public static final String ACTION_STOP_SERVICE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE";
	public static final String ACTION_WIDGET_UPDATE = Dependence.APP_NAME + ".ACTION_WIDGET_UPDATE";

	/**
	 * Events go out through LocalBroadcastManager, so only receivers in this process see them.
	 */
	public static final String EVENT_START_PLAYBACK = Dependence.APP_NAME + ".EVENT_START_PLAYBACK";
	public static final String EVENT_STOP_PLAYBACK = Dependence.APP_NAME + ".EVENT_STOP_PLAYBACK";
	public static final String EVENT_SONG_INFO = Dependence.APP_NAME + ".EVENT_SONG_INFO";
	public static final String EVENT_STATUS = Dependence.APP_NAME + ".EVENT_STATUS";
	public static final String EVENT_ERROR = Dependence.APP_NAME + ".EVENT_ERROR";
	public static final String EVENT_START_CONNECTING = Dependence.APP_NAME + ".EVENT_START_CONNECTING";
	public static final String EVENT_BUFFERING = Dependence.APP_NAME + ".EVENT_BUFFERING";
	public static final String EVENT_BUFFER_STATUS = Dependence.APP_NAME + ".EVENT_BUFFER_STATUS";

	/**
	 * Extra keys shared by the command intents, the local events and the widget update intent.
	 */
	public static final String FIELD_CHANNEL_ID = "channelId";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_STREAM_HANDLE = "streamHandle";
	public static final String FIELD_SONG_INFO_ARTIST = "songInfoArtist";
	public static final String FIELD_SONG_INFO_TITLE = "songInfoTitle";
	public static final String FIELD_SONG_INFO_HASH = "songInfoHash";
	public static final String FIELD_PLAYBACK = "playback";
	public static final String FIELD_PLAYBACK_STATE = "playbackState";
	public static final String FIELD_BUFFERING_PROGRESS = "buffering";
	public static final String FIELD_ENABLED = "enabled";
	public static final String FIELD_EQ_LINE = "eqLine";
	public static final String FIELD_EQ_GAIN = "eqGain";
	public static final String FIELD_EQ_PRESET = "eqPreset";
    public static final String FIELD_FROM_BACKGROUND = "fromBackground";
    public static final String FIELD_FORCE_UPDATE = "forceUpdate";

	// audio focus states
	private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
	/**
	 * audioFocus values; LOSS_TRANSIENT also maps to the can-duck value in onAudioFocusChange.
	 */
	private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
	private static final int AUDIO_FOCUSED = 2;

	// audio volume levels when we briefly lose the audio focus
	public static final float VOLUME_DUCK = 0.2f; // we'll be really quiet
	/**
	 * Duck volume is multiplied by the saved volume, so a stored volume of 1.0 plays at 0.2 while
	 * ducked.
	 */
	public static final float VOLUME_NORMAL = 1.0f; // we'll be loud

	// sleep timer fade-out duration, ms
    public static final int TIMER_FADEOUT_TIME = 30000;

    /**
     * Delay in ms before reconnecting after a call ends or audio focus returns to a paused player.
     */
    public static final int END_CALL_TIMEOUT = 3000;

    /**
     * Static monitor that serializes player creation, play and stop, since these run on the main
     * thread and also on java.util.Timer threads started by tryReconnect.
     */
    private static final Object lock  = new Object();

    /**
     * The ordinal is sent in broadcasts and the widget intent, so receivers depend on this
     * declaration order.
     */
    public enum PlaybackState {
		STOPPED,   // playback currently is not started or stopped
		PLAY,      // playback in progress
		DUCKED,    // playback in progress, volume decreased
		PAUSED,    // playback paused
		CONNECTING // buffering/connection
	}

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created in initService; methods that show or update the notification need initService to
     * have run first.
     */
    NotificationHelper notificationHelper;
    /**
     * Main-looper handler used to move call checks and toasts off Timer threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily in startPlayback and kept across stops; released only in destroyService.
     */
    private BASSMediaPlayer radioPlayer;
    private SharedPreferences prefs;
    private RadioList radioList = RadioList.getInstance();
    private MediaSessionCompat mediaSession;
    ComponentName mediaButtonReceiver;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * Atomic because it is set from the main thread and also from startPlayback, which may run on
     * a reconnect timer thread.
     */
    private final AtomicBoolean pausedForDial = new AtomicBoolean(false);
    /**
     * Channel currently being connected; the reconnect timer compares it with the current channel
     * and skips the attempt on a mismatch, and a destroying stop sets it to null.
     */
    private RadioChannel connectingChannel = null;
    private Timer callDetectTimer = new Timer();

    /**
     * Last song metadata, cleared on each successful stream start and compared case-insensitively
     * in playerReceiveSongTitle to drop repeats.
     */
    public static String lastSongArtist = "";
    public static String lastSongTitle = "";
    /**
     * Static failure counter, reset when a stream starts and when the error toast is shown.
     */
    private static int connectionAttempts = 0;
    /**
     * Guards initService so it runs once, and lets destroyService skip releasing objects that were
     * never created.
     */
    private boolean initCompleted = false;

    /**
     * Static and public, so other components read the state directly.
     */
    public static PlaybackState playbackState = PlaybackState.STOPPED;

    // To detect quick changes in phone state
    TimerTask callDetectTask = new TimerTask() {
        // Runs on the timer's own thread every 500 ms and hands the check to the main thread after
        // 300 ms, so the call state is read on the main thread.
        @Override
        public void run() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int mode = audioManager.getMode();
                    switch (mode) {
                        case AudioManager.MODE_RINGTONE:
                            break;
                        case AudioManager.MODE_IN_CALL:
                            break;
                        case AudioManager.MODE_IN_COMMUNICATION:
                            break;
                        // A return to normal mode ends a call only if playback was paused for that
                        // call, which leads to a delayed reconnect.
                        case AudioManager.MODE_NORMAL:
                            if (pausedForDial.get())
                                callFinished();
                            break;
                        default:
                    }

                    // Ringing counts as a call, so playback pauses as soon as the phone rings; the
                    // pausedForDial check keeps repeated polls from pausing again.
                    boolean onCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
                    if (onCall && !pausedForDial.get()) {
                        callStarted();
                    }
                }
            }, 300);
        }
    };

    /**
     * Acquires only when no lock is held, so repeated starts hold one lock; the destroying branch
     * of stopPlayer and destroyService release it.
     */
    private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, // keep cpu awake
					POWER_TAG);
            wakeLock.acquire();
			LogHelper.i(TAG, "Acquire wakelock");
		}
	}

    /**
     * Setting the field to null lets the next acquireWakeLock create a fresh lock; any exception
     * from release is printed and swallowed.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
            LogHelper.i(TAG, "Stop wakelock");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

	/**
	 * A call that starts while stopped or paused is ignored, so pausedForDial stays false and the
	 * end of the call will not auto-resume playback.
	 */
	private void callStarted() {
        if (playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.PAUSED)
            return;
        pausedForDial.set(true);
        pausePlayback(true);
	}

    /**
     * Reconnects after END_CALL_TIMEOUT only when this class paused for the call, then clears the
     * flag in either case.
     */
    public void callFinished() {
        LogHelper.e(TAG, "onIdle");
        if (pausedForDial.get()) {
            tryReconnect(END_CALL_TIMEOUT);
        }
        pausedForDial.set(false);
    }

    /**
     * The call timer is cancelled even before init, while the receiver, player, wake lock and
     * session are released only if initService ran.
     */
    private void destroyService() {
        callDetectTimer.cancel();
        if (!initCompleted)
            return;

        LogHelper.d(TAG, "destroyService");
        unregisterReceiver(headsetListener);
        if (radioPlayer != null)
            radioPlayer.release();
        releaseWakeLock();
        mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * A new config is built from the current preferences each time a player is created, so changed
     * buffer settings take effect only for a new player.
     */
    private BASSConfig getBassConfig() {
        return new BASSConfig(null,
                prefs.getInt("pref_audio_dev_buffer_size", 50),
                prefs.getInt("pref_net_buffer_size", 5000),
                44100,
                prefs.getInt("pref_stuck_buffer_timeout", 10000),
                true);
    }

    /**
     * Trims and joins the last artist and title, e.g. " Foo " and "Bar" give "Foo Bar"; the result
     * also serves as the key that matches loaded artwork to the current song.
     */
    public static String getArtworkInfo() {
        return lastSongArtist.trim() + " " + lastSongTitle.trim();
    }

	/**
	 * Adds a dash only when a title exists: ("Foo", "Bar") gives "Foo - Bar", while ("Foo", "") or
	 * a null title gives "Foo".
	 */
	public static String getLastSongInfo(String artist, String title) {
		if (TextUtils.isEmpty(title))
			title = "";
		else
			title = " - " + title;
		return artist + title;
	}

    /**
     * Focus is marked as lost only when the system grants the abandon request; otherwise
     * audioFocus keeps its old value.
     */
    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "giveUpAudioFocus");
        if (audioFocus == AUDIO_FOCUSED
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    private void hideNotification() {
		notificationHelper.killNotification();
	}

    /**
     * One builder is reused, so keys set on earlier calls stay in later metadata until they are
     * overwritten.
     */
    final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);     // date format like 12:00

    /**
     * Incremented on every metadata build to alternate a trailing space on the title.
     */
    static int metaCounter = 0;
	private void initMediaMetaData() {
        LogHelper.i(TAG, "initMediaMetaData");
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, getLastSongInfo(lastSongArtist, lastSongTitle));
        SleepTimerService timer = SleepTimerService.INSTANCE;
        String sleepAt = timer.isActive() ? " (Sleep at " + timeFormat.format(new Date(timer.getEndTime())) + ")" : "";
        // A sleep suffix such as " (Sleep at 12:00)" appears only while the sleep timer is active,
        // and every second build adds a trailing space, so consecutive titles always differ.
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, radioList.getCurrentChannel().name + sleepAt + (metaCounter++ % 2 != 0 ? " " :""));
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 100);
        Bitmap bitmap = null;
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
        // Track artwork is looked up only while playing; in any other state, or when nothing is
        // cached, the channel logo is used.
        if (playbackState == PlaybackState.PLAY)
            bitmap = ArtworkLoader.getImage(getArtworkInfo(), null);
        if (bitmap == null)
            bitmap = AppUtils.getChannelLogo(radioList.getCurrentChannel());
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        // The ART key, used for lock-screen art, is set only when pref_lockscreen_notification is
        // on.
        if (prefs.getBoolean("pref_lockscreen_notification", true))
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);

        if (mediaSession != null) {
            MediaMetadataCompat metadata = builder.build();
            LogHelper.w(TAG, "setMetadata", playbackState, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE), metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON));
            mediaSession.setMetadata(metadata);
        }
	}

	/**
	 * The session is created, given its callback and flags, and its token is published so browser
	 * clients can bind; then it is activated with an initial STOPPED state.
	 */
	private void initMediaSession() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

		mediaSession = new MediaSessionCompat(this, "RadioService " + getPackageName(), mediaButtonReceiver, null);
		mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		setSessionToken(mediaSession.getSessionToken());

        Context context = getApplicationContext();
        Intent intent = new Intent(context, RadioActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pi);

        Bundle bundle = new Bundle();
        CarHelper.setSlotReservationFlags(bundle, true, true, true);
        mediaSession.setExtras(bundle);

        mediaSession.setActive(true);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
	}

    /**
     * Called from both onGetRoot and onStartCommand; prefs and the notification helper are set up
     * here, so those entry points must call it before any other work.
     */
    private void initService(Intent intent) {
        if (initCompleted)
            return;
        initCompleted = true;
        LogHelper.d(TAG, "initService", intent);

        notificationHelper = new NotificationHelper(this);

        prefs = Prefs.getPrefs();
        initMediaSession();
        setupHeadsetListener();
        sendStatus();
        // Cancels any earlier timer before scheduling, so there is only one polling loop: first
        // run after 100 ms, then every 500 ms.
        if (callDetectTimer != null)
            callDetectTimer.cancel();
        callDetectTimer = new Timer();
        callDetectTimer.scheduleAtFixedRate(callDetectTask, 100, 500);
    }

	/**
	 * Runs from onInitCompleted, so every player initialization restores the saved preset, preamp,
	 * extra parameters and the equalizer and compressor switches.
	 */
	private void loadEQ() {
		radioPlayer.setEQPreset(new EQPreset("", Prefs.getFloatArray(prefs, "pref_eq_preset_", EQConfig.EQ_LINES, 0.f)));
		radioPlayer.getPreamp().updatePreAmp(prefs.getFloat("pref_eq_preamp", 0.f));
		radioPlayer.getPreamp().setUsePreamp(prefs.getBoolean("pref_eq_enabled", true));
		// Each negative index is paired with the preference it is loaded from; handleMessage
		// forwards the same indices through ACTION_CHANGE_EQ_PARAM.
		radioPlayer.setEQParam(-2, prefs.getFloat("pref_eq_bandwidth", 0.f));
        radioPlayer.setEQParam(-3, prefs.getFloat("pref_eq_volume", 1.f));
		radioPlayer.setEQParam(-4, prefs.getFloat("pref_eq_balance", 0.f));
		radioPlayer.setEQParam(-5, prefs.getFloat("pref_eq_low_shelf", 0.f));
		radioPlayer.setEQParam(-6, prefs.getFloat("pref_eq_high_shelf", 0.f));
		radioPlayer.getEqConfig().setUseEqualizer(prefs.getBoolean("pref_eq_enabled", true));
		radioPlayer.getEqConfig().setUseCompressor(prefs.getBoolean("pref_compressor_enabled", false));
	}

    /**
     * The state is set to PAUSED before stopping so that the destroy branch of stopPlayer updates
     * the notification.
     */
    private void pausePlayback(boolean waitForFade) {
        playbackState = PlaybackState.PAUSED;
        stopPlayer(true, waitForFade);
    }

    /**
     * Sets CONNECTING before starting, so the reconnect timer check and onStartPlayback see a
     * non-stopped state.
     */
    private void resumePlayback() {
        playbackState = PlaybackState.CONNECTING;
        startPlayback();
    }

	/**
	 * Sends the percent both as a local event and as the session's buffering position.
	 */
	private void sendBuffering(int percent) {
		Intent intent = new Intent();
		intent.setAction(EVENT_BUFFERING);
		intent.putExtra(FIELD_BUFFERING_PROGRESS, percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, percent, null);
	}

	/**
	 * Besides the event, moves the session to CONNECTING and pushes an update to the widget.
	 */
	private void sendStartConnecting() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_CONNECTING);
		intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
		intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        sendToWidget(true);
	}

	private void sendStartPlay(int streamHandle) {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_PLAYBACK);
		intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
		intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
		intent.putExtra(FIELD_STREAM_HANDLE, streamHandle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        sendToWidget(true);
	}

    /**
     * Sends a full snapshot: channel, song, a play flag, the state ordinal and, if a player
     * exists, its stream handle.
     */
    private void sendStatus() {
        Intent intent = new Intent();
        intent.setAction(EVENT_STATUS);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        intent.putExtra(FIELD_SONG_INFO_ARTIST, lastSongArtist);
        intent.putExtra(FIELD_SONG_INFO_TITLE, lastSongTitle);
        intent.putExtra(FIELD_SONG_INFO_HASH, getArtworkInfo());
        intent.putExtra(FIELD_PLAYBACK, playbackState == PlaybackState.PLAY);
        intent.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());
        if (radioPlayer != null)
            intent.putExtra(FIELD_STREAM_HANDLE, radioPlayer.getHandle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendToWidget(true);
    }

	private void sendStopPlay() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STOP_PLAYBACK);
		intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
		intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        sendToWidget(true);
	}

    /**
     * Sends an explicit intent to the widget provider and then rebuilds session metadata, so every
     * status, play, stop and song update also refreshes the metadata.
     */
    private void sendToWidget(boolean forceUpdate) {
        LogHelper.i(TAG, "sendToWidget", forceUpdate, lastSongArtist, lastSongTitle);
        Intent intent = new Intent(this, PlayWidgetProvider.class);
        intent.setAction(ACTION_WIDGET_UPDATE);
        intent.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        intent.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        intent.putExtra(FIELD_SONG_INFO_ARTIST, lastSongArtist);
        intent.putExtra(FIELD_SONG_INFO_TITLE, lastSongTitle);
        intent.putExtra(FIELD_SONG_INFO_HASH, getArtworkInfo());
        intent.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());
        intent.putExtra(FIELD_FORCE_UPDATE, forceUpdate);
        sendBroadcast(intent);

        initMediaMetaData();
    }

	/**
	 * Listens for headset plug and becoming-noisy broadcasts; destroyService unregisters it.
	 */
	private void setupHeadsetListener() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(headsetListener, filter);
	}

	/**
	 * Always shows the current channel's name next to the given artist and title.
	 */
	private void showNotification(String artist, String title, Bitmap image, boolean allowUpdate) {
		LogHelper.i(TAG, "showNotification " + allowUpdate);
		String radioName = radioList.getCurrentChannel().name;
		notificationHelper.showNotification(radioName, artist, title, image, mediaSession, true, allowUpdate);
	}

	/**
	 * Resets the attempt counter so a later manual start gets a full set of retries; the toast is
	 * posted to the main handler because callers may run on a Timer thread.
	 */
	private void showStreamError() {
		connectionAttempts = 0;
		handler.post(() -> Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show());
	}

    /**
     * Requests audio focus before playing and creates the player on first use, all under the lock
     * shared with stopPlayer.
     */
    private void startPlayback() {
        LogHelper.i(TAG, "startPlayer");
        pausedForDial.set(false);
        tryToGetAudioFocus();
        synchronized (lock) {
            if (radioPlayer == null)
                radioPlayer = new BASSMediaPlayer(this, bassEventListener, getBassConfig());
            connectingChannel = radioList.getCurrentChannel();
            String stream = radioList.getCurrentChannel().getStream();
            // For streams from this host a uid is appended; when none is ready yet, the method
            // returns without playing or taking the wake lock, and uidUpdatedCallback restarts it.
            if (stream.contains("loveradio.ru")) {
                // playback resumes from uidUpdatedCallback once the uid is loaded
                String uid = LoveRadioUIDUpdater.getUID(uidUpdatedCallback);
                if (uid == null) {
                    return;
                }
                stream += uid;
            }
            // Streams from these hosts get the current time in ms appended, so every connect uses
            // a distinct URL.
            if (stream.contains("planetradio.co.uk") || stream.contains("sharp-stream.com")) {
                stream += System.currentTimeMillis();
            }
            // An empty proxy string is passed when use_proxy is off.
            if (!prefs.getBoolean("use_proxy", false))
                radioPlayer.play(stream, "");
            else
                radioPlayer.play(stream, prefs.getString("proxy_server", ""));
            acquireWakeLock();
        }
    }

    /**
     * Restarts startPlayback once the uid loads, or reports an error and does a destroying stop
     * when it fails.
     */
    LoveRadioUIDUpdater.UIDUpdatedCallback uidUpdatedCallback = new LoveRadioUIDUpdater.UIDUpdatedCallback() {
        @Override
        public void onError() {
            showStreamError();
            playbackState = PlaybackState.STOPPED;
            stopPlayer(true, false);
        }

        @Override
        public void onUIDLoaded(String uid) {
            startPlayback();
        }
    };

    /**
     * Stops the service only when nothing is playing, connecting or paused.
     */
    private void stopIfIdle() {
		LogHelper.d(TAG, "stopIfIdle " + playbackState);
        if (playbackState == PlaybackState.STOPPED)
            stopSelf();
    }

	/**
	 * The state is set to STOPPED before stopping, so a late onStartPlayback sees it and stops
	 * again.
	 */
	private void stopPlayback() {
        playbackState = PlaybackState.STOPPED;
        stopPlayer(true, true);
	}

	/**
	 * A fade wait of TIMER_FADEOUT_TIME / 30 = 30000 / 30 = 1000 ms is passed as the stop timeout;
	 * without a fade the timeout is 0.
	 */
	private void stopPlayer(boolean destroy, boolean waitForFade) {
        stopPlayer(destroy, waitForFade ? TIMER_FADEOUT_TIME / 30 : 0);
	}

    /**
     * With destroy the player stops for good; without it the stop is one step of the retry loop.
     */
    private void stopPlayer(boolean destroy, int timeout) {
        LogHelper.i(TAG, "stopPlayer ", destroy);
        // Focus is given up on every stop, including the retry path; startPlayback requests it
        // again.
        giveUpAudioFocus();
        synchronized (lock) {
            if (radioPlayer != null)
                radioPlayer.stop(timeout);
            // Clearing connectingChannel here makes any pending reconnect timer skip its attempt.
            if (destroy) {
                sendStopPlay();
                connectingChannel = null;
                releaseWakeLock();

                if (playbackState == PlaybackState.PAUSED)
                    notificationHelper.updatePlayState(false);
            } else {
                // try to reconnect in 2-3 sec
                tryReconnect(new Random().nextInt(1000) + RECONNECT_TIMEOUT);
            }
        }
    }

    private void toggleMediaPlaybackState(int state) {
        toggleMediaPlaybackState(state, 0, null);
    }

    /**
     * These custom actions are built while the service object is constructed, so
     * MyApp.getContext() must already return a context at that point.
     */
    PlaybackStateCompat.CustomAction actionExit = new PlaybackStateCompat.CustomAction.Builder(ACTION_STOP_SERVICE,
            MyApp.getContext().getString(R.string.close), R.drawable.ic_action_close)
            .build();

    PlaybackStateCompat.CustomAction actionAddToFavorites = new PlaybackStateCompat.CustomAction.Builder(ACTION_ADD_TO_FAVORITE,
            MyApp.getContext().getString(R.string.add_to_favorites), R.drawable.ic_action_favorite_outline)
            .build();
    PlaybackStateCompat.CustomAction actionNext = new PlaybackStateCompat.CustomAction.Builder(ACTION_PLAY_NEXT_STREAM,
            MyApp.getContext().getString(R.string.tooltip_next), R.drawable.ic_action_next)
            .build();
    PlaybackStateCompat.CustomAction actionPrevious = new PlaybackStateCompat.CustomAction.Builder(ACTION_PLAY_PREV_STREAM,
            MyApp.getContext().getString(R.string.tooltip_prev), R.drawable.ic_action_prev)
            .build();
    PlaybackStateCompat.CustomAction actionRandom = new PlaybackStateCompat.CustomAction.Builder(ACTION_PLAY_RANDOM_STREAM,
            MyApp.getContext().getString(R.string.tooltip_random), R.drawable.ic_action_shuffle)
            .build();

    /**
     * Stopped, paused and error states offer the random-channel custom action, while playing and
     * connecting offer add-to-favorites; buffering puts the percent into both position and
     * buffered position, and any other state value leaves the session unchanged.
     */
    private void toggleMediaPlaybackState(int state, long progress, String errorMessage) {
        PlaybackStateCompat newState = null;
        // Update the media session state
        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionRandom)
                        .build();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(state, 100L, 1f)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionAddToFavorites)
                        .build();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionRandom)
                        .build();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .setErrorMessage(errorMessage)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionRandom)
                        .build();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(state, progress, 1f)
                        .setBufferedPosition(progress)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionRandom)
                        .build();
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                newState = new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(state, 100L, 1f)
                        .addCustomAction(actionExit)
                        .addCustomAction(actionAddToFavorites)
                        .build();
                break;
        }
        // An IllegalStateException from the session is printed and ignored, so the state update is
        // lost instead of crashing the service.
        if (newState != null) {
            try {
                mediaSession.setPlaybackState(newState);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Each call counts as one attempt; e.g. with the keep-trying preference off, the 11th
	 * consecutive failure shows the error toast and does a destroying stop instead of scheduling
	 * another try.
	 */
	private void tryReconnect(int delay) {
        playbackState = PlaybackState.CONNECTING;
        sendStartConnecting();

        connectingChannel = radioList.getCurrentChannel();
        int maxAttempts = prefs.getBoolean("pref_keep_try_reconnect", false) ? MAX_CONNECTION_ATTEMPTS : MIN_CONNECTION_ATTEMPTS;
        if (connectionAttempts < maxAttempts) {
            connectionAttempts++;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread and resumes only if the state is still CONNECTING
                    // and the user has not switched channels since this attempt was scheduled.
                    if (playbackState == PlaybackState.CONNECTING && connectingChannel != null &&
                            connectingChannel.equals(radioList.getCurrentChannel())) {
                        resumePlayback();
                    }
                }
            }, delay);
        } else {
            // Sets STOPPED before the destroying stop, so the notification is not switched to the
            // paused look.
            showStreamError();
            playbackState = PlaybackState.STOPPED;
            stopPlayer(true, false);
        }
    }

	/**
	 * Asks for focus only when not already focused; a denied request leaves audioFocus unchanged,
	 * and playback still starts.
	 */
	private void tryToGetAudioFocus() {
		LogHelper.d(TAG, "tryToGetAudioFocus");
		if (audioFocus != AUDIO_FOCUSED
				&& audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocus = AUDIO_FOCUSED;
		}
	}

	// restore volume on GAIN, duck on LOSS_TRANSIENT/CAN_DUCK, pause on LOSS
	@Override
	public void onAudioFocusChange(int focusChange) {
        LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChange, "mode=", audioManager.getMode());
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AUDIO_FOCUSED;
			// Volume is reset to the saved value, which undoes any ducking.
			radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", 1.f));
			if (playbackState == PlaybackState.DUCKED)
                playbackState = PlaybackState.PLAY;
			// Any PAUSED state, not only a pause caused by focus loss, reconnects after
			// END_CALL_TIMEOUT when focus returns.
			if (playbackState == PlaybackState.PAUSED)
                tryReconnect(END_CALL_TIMEOUT);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			audioFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
							? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
			if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                playbackState = PlaybackState.DUCKED;
				radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", 1.f) * VOLUME_DUCK);
            } else if (!Prefs.keepPlayOnAudioLost()) {
                pausePlayback(true);
			}
		} else {
			LogHelper.e(TAG,
					"onAudioFocusChange: Ignoring unsupported focusChange: ",
					focusChange);
		}
	}

	/**
	 * No setup happens here; initialization waits for the first onGetRoot or onStartCommand.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		LogHelper.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy");
        destroyService();
		super.onDestroy();
	}

    /**
     * Initializes the service so browser clients can connect without a start intent; every client
     * gets the same root.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        LogHelper.w(TAG, "onGetRoot", clientPackageName, clientUid);

        initService(null);

        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * Answers synchronously from the channel list.
     */
    @Override
    public void onLoadChildren(final String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.w(TAG, "onLoadChildren");
        if (parentMediaId.equals(ROOT_ID))
            result.sendResult(radioList.getMediaGroups());
        else
            result.sendResult(radioList.getMediaChildren(parentMediaId, getResources()));
    }

    /**
     * The first call initializes the service, and media button intents are passed to the session
     * before the action is read.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        initService(intent);
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // Only intents flagged as sent from the background ask the notification helper to check
        // the foreground state.
        if (intent != null && intent.getBooleanExtra(FIELD_FROM_BACKGROUND, false))
            notificationHelper.checkForeground();
		// Intents with an action keep the service sticky; an intent without one stops the service
		// if idle and is not sticky.
		if (intent != null && intent.getAction() != null) {
			LogHelper.i(TAG, "onStartCommand ", intent.getAction());
			FirebaseCrashlytics.getInstance().log("onStartCommand " + intent.getAction());
			handleMessage(intent.getAction(), intent);
			return START_STICKY;
		}
		LogHelper.i(TAG, "onStartCommand START_NOT_STICKY " + flags + " "
				+ startId);
		stopIfIdle();

		return START_NOT_STICKY;
	}

	/**
	 * Player callbacks that turn engine events into state changes, reconnects and song updates.
	 */
	BASSEventListener bassEventListener = new BASSEventListener() {
		@Override
		public void onReleased() {
			LogHelper.i(TAG, "onReleased");
		}

		// Unless the user stopped playback, an error leads to a non-destroying stop, which
		// schedules a reconnect.
		@Override
		public void onError(int errorCode) {
			LogHelper.i(TAG, "onError ", errorCode);
            if (playbackState != PlaybackState.STOPPED)
                stopPlayer(false, false); // do not destroy
        }

		@Override
		public void onStopPlayback() {
			LogHelper.i(TAG, "onStopPlayback");
			sendStopPlay();
		}

		// The equalizer is loaded only after the player reports initialization.
		@Override
		public void onInitCompleted(int freq) {
			LogHelper.i(TAG, "onInitCompleted");
			loadEQ();
		}

		@Override
		public void onStartPlayback(int streamHandle) {
			LogHelper.i(TAG, "onStartPlayback");

            // If the user stopped while connecting, a stream that starts later is stopped at once.
            if (playbackState == PlaybackState.STOPPED) {
                stopPlayback();
                return;
            }
            playbackState = PlaybackState.PLAY;

            // A successful start resets the retry budget and clears the previous song, so the
            // first metadata event always counts as new.
            connectionAttempts = 0;
            lastSongArtist = "";
            lastSongTitle = "";

            sendStartPlay(streamHandle);
            sendSongName(true);
        }

		// The notification shows a buffering text with the channel logo and is not marked for
		// update.
		@Override
		public void onStartConnecting() {
			LogHelper.i(TAG, "onStartConnecting");
			sendStartConnecting();
			showNotification(getString(R.string.buffering), "", AppUtils.getChannelLogo(radioList.getCurrentChannel()), false);
		}

		@Override
		public void onBuffering(int percent) {
            sendBuffering(percent);
        }

        // Buffer level events go out only when pref_show_buffer_bar is on.
        @Override
		public void onBufferStatus(int percent) {
			if (prefs.getBoolean("pref_show_buffer_bar", false)) {
				Intent intent = new Intent();
				intent.setAction(EVENT_BUFFER_STATUS);
				intent.putExtra(FIELD_BUFFERING_PROGRESS, percent);
				LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(intent);
			}
		}

		// The history entry is added before the duplicate check in playerReceiveSongTitle, so
		// repeated metadata still reaches addToHistory.
		@Override
		public void onMetaInfo(String title, String metainfo) {
			LogHelper.i(TAG, "onMetaInfo " + title + " - " + metainfo);
			if (title.toLowerCase().contains("errorcode"))
				return; // ignore error codes sent as metadata
			radioList.addToHistory(title, metainfo, radioList.getCurrentChannel().id);
			playerReceiveSongTitle(title, metainfo);
        }

        // When a stream ends while active, the player stops with the 1000 ms fade and a reconnect
        // is scheduled.
        @Override
        public void onComplete() {
            LogHelper.i(TAG, "onComplete");
            if (playbackState != PlaybackState.STOPPED)
                stopPlayer(false, true); // do NOT destroy
        }
    };

    /**
     * A case-insensitive match with the last song is ignored; an empty artist is stored but sends
     * no event, notification or artwork request.
     */
    public void playerReceiveSongTitle(String artist, String song) {
        if (lastSongArtist.equalsIgnoreCase(artist) && lastSongTitle.equalsIgnoreCase(song)) {
            return;
        }
        lastSongArtist = artist;
        lastSongTitle = song;
        if (!TextUtils.isEmpty(artist)) {
            sendSongName(false);
            showNotification(lastSongArtist, lastSongTitle, AppUtils.getChannelLogo(radioList.getCurrentChannel()), true);
            if (prefs.getBoolean("pref_look_for_track_image", true)) {
                ArtworkLoader.getImage(getArtworkInfo(), artworkLoadingCallback);
            }
        }
    }

    /**
     * Drops artwork that arrives after the song changed or playback left PLAY, by comparing the
     * hash with the current getArtworkInfo value.
     */
    ArtworkLoadingCallback artworkLoadingCallback = new ArtworkLoadingCallback() {
        @Override
        public void onArtworkLoaded(String hash, Bitmap loadedArtwork) {
            if (getArtworkInfo().equalsIgnoreCase(hash) && playbackState == PlaybackState.PLAY) {
                sendSongName(true);
                showNotification(lastSongArtist, lastSongTitle, loadedArtwork, true);
            }
        }
    };

    /**
     * Sends song info locally and then to the widget, which also refreshes session metadata.
     */
    protected void sendSongName(boolean forceUpdate) {
        Intent intent = new Intent();
        intent.setAction(RadioService.EVENT_SONG_INFO);
        intent.putExtra(RadioService.FIELD_SONG_INFO_ARTIST, lastSongArtist);
        intent.putExtra(RadioService.FIELD_SONG_INFO_TITLE, lastSongTitle);
        intent.putExtra(RadioService.FIELD_SONG_INFO_HASH, getArtworkInfo());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendToWidget(forceUpdate);
    }

    /**
     * Dispatches a command action; only the play, EQ and preset branches read the intent, so the
     * next and previous actions accept a null intent.
     */
    public void handleMessage(String action, Intent intent) {
		if (action.equals(ACTION_PLAY_STREAM)
                || action.equals(ACTION_PLAY_RANDOM_STREAM)) {
            // The random action picks its own channel; otherwise a missing channel id (-1) means
            // the current channel.
            int channelId = action.equals(ACTION_PLAY_RANDOM_STREAM) ? radioList.getRandomChannel().id  : intent.getIntExtra(FIELD_CHANNEL_ID, -1);
			LogHelper.i(TAG, "ACTION_PLAY_STREAM ", channelId);
            RadioChannel channel = channelId != -1 ? radioList.getChannel(channelId) : radioList.getCurrentChannel();
            // Requesting the current channel while it plays, or while that same channel is still
            // connecting, stops it; any other request switches channel and connects.
            if (radioList.getCurrentChannel().equals(channel) && playbackState == PlaybackState.PLAY) {
                stopPlayback();
            } else if (radioList.getCurrentChannel().equals(channel) && channel.equals(connectingChannel) && playbackState == PlaybackState.CONNECTING) {
                stopPlayback();
            } else {
                radioList.setCurrentChannel(channel);
                resumePlayback();
            }
		} else if (action.equals(ACTION_PLAY_NEXT_STREAM)) {
			// Next and previous always start connecting, even from the stopped state.
			radioList.setCurrentChannel(radioList.getNextChannel());
            resumePlayback();
		} else if (action.equals(ACTION_PLAY_PREV_STREAM)) {
			radioList.setCurrentChannel(radioList.getPrevChannel());
            resumePlayback();
		} else if (action.equals(ACTION_STOP_PLAYBACK)) {
			stopPlayback();
			stopIfIdle();
		} else if (action.equals(ACTION_SLEEP_TIMER)) {
			// Starts a 30 s fade-out on the player.
			if (radioPlayer != null)
				radioPlayer.startFadeOut(TIMER_FADEOUT_TIME);
			stopIfIdle();
        } else if (action.equals(ACTION_PAUSE_PLAYBACK)) {
            pausePlayback(true);
		} else if (action.equals(ACTION_SEND_STATUS)) {
			sendStatus();
			stopIfIdle();
		} else if (action.equals(ACTION_AUTOSTART)
				&& playbackState == PlaybackState.STOPPED) {
            // Autostart acts only when stopped and is ignored during playback, connecting or
            // pause.
            resumePlayback();
        } else if (action.equals(ACTION_CHANGE_EQ_PARAM)) {
            // A missing line defaults to index 0 and a missing gain to 0.
            int param = intent.getIntExtra(FIELD_EQ_LINE, 0);
            float value = intent.getFloatExtra(FIELD_EQ_GAIN, 0);
			if (radioPlayer != null)
				radioPlayer.setEQParam(param, value);
			stopIfIdle();
		} else if (action.equals(ACTION_SET_EQ_PRESET)) {
			// The preset goes only to an existing player; nothing is stored here.
			EQPreset preset = intent.getParcelableExtra(FIELD_EQ_PRESET);
			if (radioPlayer != null)
				radioPlayer.setEQPreset(preset);
		} else if (action.equals(ACTION_CHANGE_EQ_ENABLED)) {
			if (radioPlayer != null) {
				// One flag switches both the equalizer and the preamp.
				radioPlayer.getEqConfig().setUseEqualizer(intent.getBooleanExtra(FIELD_ENABLED, true));
				radioPlayer.getPreamp().setUsePreamp(intent.getBooleanExtra(FIELD_ENABLED, true));
			}
			stopIfIdle();
		} else if (action.equals(ACTION_CHANGE_COMPRESSOR_ENABLED)) {
			if (radioPlayer != null)
				radioPlayer.getEqConfig().setUseCompressor(intent.getBooleanExtra(FIELD_ENABLED, true));
			stopIfIdle();
		} else if (action.equals(ACTION_ADD_TO_FAVORITE)) {
			// The toast and status update happen only when the last history entry was marked.
			if (RadioList.getInstance().setLastHistoryFavorite(true)) {
				Toast.makeText(this, R.string.track_to_favorites, Toast.LENGTH_SHORT).show();
				sendStatus();
			}
		} else if (action.equals(ACTION_STOP_SERVICE_IF_IDLE)) {
            if (playbackState == PlaybackState.STOPPED) {
				stopSelf();
			}
		} else if (action.equals(ACTION_STOP_SERVICE)) {
			// Stops playback, removes the notification and ends the service in that order.
			stopPlayback();
			hideNotification();
			stopSelf();
        }
	}

    /**
     * Maps session transport controls onto the same helpers and handleMessage paths used by
     * intents.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            LogHelper.d(TAG, "media play");
            resumePlayback();
        }

        @Override
        public void onPause() {
            LogHelper.d(TAG, "media pause");
			pausePlayback(true);
        }

        @Override
        public void onStop() {
            LogHelper.d(TAG, "media stop");
            stopPlayback();
        }

        @Override
        public void onSkipToNext() {
            LogHelper.d(TAG, "media skipToNext");
			// A null intent is passed; the next and previous branches do not read it.
			handleMessage(ACTION_PLAY_NEXT_STREAM, null);
        }

        @Override
        public void onSkipToPrevious() {
            LogHelper.d(TAG, "media skipToPrev");
			handleMessage(ACTION_PLAY_PREV_STREAM, null);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            LogHelper.d(TAG, "media command:", command, "  extras=", extras);
        }

		// The custom action id is used as the command action and its extras become the intent
		// extras.
		@Override
		public void onCustomAction(String action, Bundle extras) {
			super.onCustomAction(action, extras);
			LogHelper.d(TAG, "media onCustomAction  action=", action, " extras=", extras);
			handleMessage(action, new Intent().putExtras(extras));
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			LogHelper.d(TAG, "media onCustomAction  action=", mediaButtonEvent.getAction(), " extras=", mediaButtonEvent.getExtras());
			return super.onMediaButtonEvent(mediaButtonEvent);
		}

		@Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogHelper.d(TAG, "playFromMediaId mediaId:", mediaId, "  extras=", extras);
            // The media id must be a decimal channel id; Integer.parseInt throws for anything
            // else.
            radioList.setCurrentChannel(radioList.getChannel(Integer.parseInt(mediaId)));
            resumePlayback();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogHelper.d(TAG, "media playFromSearch  query=", query, " extras=", extras);
            // An empty query picks a random channel; a search with no match stops playback and
            // sets an error state with a message.
            RadioChannel channel = TextUtils.isEmpty(query) ? radioList.getRandomChannel() : radioList.searchForChannel(query);
            if (channel != null) {
                radioList.setCurrentChannel(channel);
                resumePlayback();
            } else {
                stopPlayback();
                toggleMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, getString(R.string.search_error));
            }
        }
	};

    /**
     * Reacts to audio becoming noisy and to headset plug-in events.
     */
    BroadcastReceiver headsetListener = new BroadcastReceiver() {
        private void headsetPlugChanged(boolean pluggedIn) {
            LogHelper.d(TAG, "headsetPlugChanged:", pluggedIn);
            if (pluggedIn) {
                // Resumes on plug-in only from PAUSED and only when Prefs.resumeOnPlugIn() allows
                // it.
                if (playbackState == PlaybackState.PAUSED && Prefs.resumeOnPlugIn())
                    resumePlayback();
            } else if (playbackState == PlaybackState.PLAY && prefs.getBoolean("pref_pause_on_unplug", true))
                pausePlayback(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // handle intents from headset state changes
            // and audiomanager state changes
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
				return;
			LogHelper.i(TAG, "headsetListener:", action);

            // Becoming noisy pauses immediately without a fade wait, whatever the current state.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlayback(false);
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The sticky broadcast delivered at registration is skipped, so only real plug
                // changes count.
                if (!isInitialStickyBroadcast()) {
                    // Only state 1, plugged in, is acted on; other values, including -1 for a
                    // missing extra, do nothing.
                    int state = intent.getIntExtra("state", -1);
					switch (state) {
					case 1:
                            headsetPlugChanged(true);
						break;
					}
				}
			}
		}
	};
}
