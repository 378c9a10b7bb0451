/*
 * Client side of the radio service. Static helpers wrap each command as an Intent with an action
 * and extras for RadioService, and send it through startServiceCompat. An instance listens for the
 * service's replies on LocalBroadcastManager and forwards them to a RadioEventsListener. Call
 * register() to start receiving events and unregister() when done; register can also ask the
 * service for its current status.
 */
package com.garrorel.animeradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.config.EQPreset;

public class RadioHelper {

    static String TAG = "RadioHelper";

    private final Context context;
    private final RadioEventsListener radioEventsListener;
    private final EventReceiver receiver;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the RadioHelper; that thread must have one.
     */
    private final Handler handler = new Handler();

    public RadioHelper(Context context, RadioEventsListener listener) {
        this.context = context;
        this.radioEventsListener = listener;
        this.receiver = new EventReceiver();
    }

    /**
     * autoStart, next, previous and both playStream overloads always pass fromBackground true.
     */
    public static void autoStart(Context ctx) {
        LogHelper.i(TAG, "autoStart");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_AUTOSTART);
        startServiceCompat(ctx, i, true);
    }

    /**
     * EQ, preset and compressor commands use the two-argument overload, which sends fromBackground
     * false and a plain startService.
     */
    public static void changeEQ(Context ctx, int line, float value) {
        LogHelper.i(TAG, "changeEQ");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_CHANGE_EQ_PARAM);
        i.putExtra("eqLine", line);
        i.putExtra("eqGain", value);
        startServiceCompat(ctx, i);
    }

    public static void playNextStation(Context ctx) {
        LogHelper.i(TAG, "playNextStation");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_PLAY_NEXT_STREAM);
        startServiceCompat(ctx, i, true);
    }

    public static void playPrevStation(Context ctx) {
        LogHelper.i(TAG, "playPrevStation");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_PLAY_PREV_STREAM);
        startServiceCompat(ctx, i, true);
    }

    /**
     * channelId and radioTitle select the station; the no-argument overload omits them and leaves
     * the choice to the service.
     */
    public static void playStream(Context ctx, int id, String title) {
        LogHelper.i(TAG, "playStream");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_PLAY_STREAM);
        i.putExtra("channelId", id);
        i.putExtra("radioTitle", title);

        startServiceCompat(ctx, i, true);
    }

    public static void playStream(Context ctx) {
        LogHelper.i(TAG, "playStream");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_PLAY_STREAM);
        startServiceCompat(ctx, i, true);
    }

    /**
     * With fromBackground true only a StatusWorker job is enqueued through WorkManager, and the
     * service is not started here.
     */
    public static void requestStatus(Context ctx, boolean fromBackground) {
        LogHelper.i(TAG, "requestStatus");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_SEND_STATUS);

        if (fromBackground) {
            // From background the status is requested through WorkManager
            OneTimeWorkRequest myWorkRequest =
                    new OneTimeWorkRequest.Builder(StatusWorker.class)
                            .addTag("STATUS_WORKER_TAG")
                            .build();
            WorkManager.getInstance(ctx).enqueue(myWorkRequest);
        } else {
            startServiceCompat(ctx, i, false);
        }
    }

    public static void setEQPreset(Context ctx, EQPreset preset) {
        LogHelper.i(TAG, "setEQPreset");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_SET_EQ_PRESET);
        i.putExtra("eqPreset", preset);
        startServiceCompat(ctx, i);
    }

    public static void setEnableCompressor(Context ctx, boolean enable) {
        LogHelper.i(TAG, "setEnableCompressor");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_CHANGE_COMPRESSOR_ENABLED);
        i.putExtra("enabled", enable);
        startServiceCompat(ctx, i);
    }

    public static void setEnableEQ(Context ctx, boolean enable) {
        LogHelper.i(TAG, "setEnableEQ");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_CHANGE_EQ_ENABLED);
        i.putExtra("enabled", enable);
        startServiceCompat(ctx, i);
    }
    /**
     * The caller's flag decides whether the sleep-timer action starts a foreground service.
     */
    public static void sleepTimerFadeout(Context ctx, boolean fromBackground) {
        LogHelper.i(TAG, "stopOnTimer");
        Intent intent = new Intent(ctx, RadioService.class);
        intent.setAction(RadioService.ACTION_SLEEP_TIMER);
        startServiceCompat(ctx, intent, fromBackground);
    }

    private static void startServiceCompat(Context ctx, Intent i) {
        startServiceCompat(ctx, i, false);
    }

    public static void stopPlayback(Context ctx, boolean fromBackground) {
        LogHelper.i(TAG, "stopPlayback");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_STOP_PLAYBACK);
        startServiceCompat(ctx, i, fromBackground);
    }

    public static void stopService(Context ctx, boolean fromBackground) {
        LogHelper.i(TAG, "stopService");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_STOP_SERVICE);
        startServiceCompat(ctx, i, fromBackground);
    }

    public static void stopServiceIfIdle(Context ctx, boolean fromBackground) {
        LogHelper.i(TAG, "stopServiceIfIdle");
        Intent i = new Intent(ctx, RadioService.class);
        i.setAction(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        startServiceCompat(ctx, i, fromBackground);
    }

    /**
     * Subscribes the inner receiver to eight service events; pair it with unregister on the same
     * instance so the receiver is removed.
     */
    public void register(boolean getStatus) {
        LogHelper.i(TAG, "register " + getStatus);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RadioService.EVENT_START_PLAYBACK);
        intentFilter.addAction(RadioService.EVENT_STOP_PLAYBACK);
        intentFilter.addAction(RadioService.EVENT_STATUS);
        intentFilter.addAction(RadioService.EVENT_ERROR);
        intentFilter.addAction(RadioService.EVENT_SONG_INFO);
        intentFilter.addAction(RadioService.EVENT_START_CONNECTING);
        intentFilter.addAction(RadioService.EVENT_BUFFERING);
        intentFilter.addAction(RadioService.EVENT_BUFFER_STATUS);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        // The request runs 100 ms later on handler, after the receiver is registered, so the
        // EVENT_STATUS reply can reach it. It uses fromBackground false.
        if (getStatus) {
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            RadioHelper.requestStatus(context, false);
                        }
                    },
                    100);
        }
    }

    public void unregister() {
        LogHelper.i(TAG, "unregister");

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // From background on Android 8+ the service is started as a foreground service

    private static void startServiceCompat(Context ctx, Intent i, boolean fromBackground) {

        // Crashlytics breadcrumb of each action and flag, so crash reports show the service starts
        // before a failure.
        FirebaseCrashlytics.getInstance()
                .log("startServiceCompat " + i.getAction() + " " + fromBackground);

        // The flag also travels as an extra, letting the service tell how it was started.
        i.putExtra("fromBackground", fromBackground);
        if (fromBackground && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ctx.startForegroundService(i);
        } else {
            try {
                ctx.startService(i);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class, so it reaches the enclosing radioEventsListener. Each matched action maps its
     * extras to one listener method, and unmatched actions are ignored.
     */
    class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i(TAG, "receive " + intent.getAction());

            if (intent.getAction().equals(RadioService.EVENT_START_PLAYBACK)) {
                // Missing extras fall back to 0 for ids and handles and to null for strings.
                radioEventsListener.onStartPlayback(
                        intent.getIntExtra("channelId", 0),
                        intent.getIntExtra("streamHandle", 0),
                        intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_STOP_PLAYBACK)) {
                // The final argument is always false for stops reported through this receiver.
                radioEventsListener.onStopPlayback(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"),
                        false);
            } else if (intent.getAction().equals(RadioService.EVENT_SONG_INFO)) {
                radioEventsListener.onSongInfo(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"),
                        intent.getStringExtra("songInfoArtist"),
                        intent.getStringExtra("songInfoTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_START_CONNECTING)) {
                radioEventsListener.onStartConnecting(
                        intent.getIntExtra("channelId", 0),
                        intent.getStringExtra("radioTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_STATUS)) {
                // Carries the playing flag plus the current station and song; a missing playback
                // extra reads as not playing.
                radioEventsListener.onLastStatus(
                        intent.getBooleanExtra("playback", false),
                        intent.getIntExtra("channelId", 0),
                        intent.getIntExtra("streamHandle", 0),
                        intent.getStringExtra("radioTitle"),
                        intent.getStringExtra("songInfoArtist"),
                        intent.getStringExtra("songInfoTitle"));
            } else if (intent.getAction().equals(RadioService.EVENT_BUFFERING)) {
                // Both buffering events read the "buffering" extra and differ only in which
                // listener method receives it.
                radioEventsListener.onBuffering(intent.getIntExtra("buffering", 0));
            } else if (intent.getAction().equals(RadioService.EVENT_BUFFER_STATUS)) {
                radioEventsListener.onBufferStatus(intent.getIntExtra("buffering", 0));
            }
        }
    }
}
