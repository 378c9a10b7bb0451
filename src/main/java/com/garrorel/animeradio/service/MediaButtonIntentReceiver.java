/*
 * Turns media-button presses, the audio-becoming-noisy broadcast and three custom cast actions
 * into RadioHelper calls that play, stop or switch stations. Registration with AudioManager is
 * reference-counted in a static field. Several callers can register, and the component is
 * unregistered only when the count returns to zero.
 */
package com.garrorel.animeradio.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.garrorel.base.utils.LogHelper;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Gates log(); null strings are skipped even when enabled.
     */
    static boolean inDebug = true;
    static String tag = "MediaButtonIntent";


    public static void log(String string) {
        if (inDebug && string != null) {
            LogHelper.i(tag, string);
        }
    }

    /**
     * Number of registerListener calls not yet matched by unregisterListener; each register
     * re-registers the same component with AudioManager.
     */
    private static int registrationCount = 0;

    public static void registerListener(Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //noinspection deprecation
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(),
                MediaButtonIntentReceiver.class.getName()));

        registrationCount++;
        log("Register, count: " + registrationCount);
    }

    /**
     * Only the call that brings the count to exactly zero unregisters. E.g. two registers then one
     * unregister leaves count 1 and the component still registered.
     */
    private static void unregisterListener(Context context) {
        registrationCount--;
        if (registrationCount == 0) {
            log("Unregister succesfull");
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            //noinspection deprecation
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(
                    context.getPackageName(), MediaButtonIntentReceiver.class.getName()));
        } else {
            log("Unregister, count: " + registrationCount);
        }
    }

    /**
     * Custom action names that onReceive matches ignoring case.
     */
    static public final String ACTION_CAST_NEXT = "ACTION_CAST_NEXT";
    static public final String ACTION_CAST_PREV = "ACTION_CAST_PREV";
    static public final String ACTION_CAST_STOP = "ACTION_CAST_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        LogHelper.i(tag, "onReceive", intentAction);

        if (intentAction != null) {
            if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)
                    || AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                // Read before branching; the noisy broadcast carries no key event, and the value
                // is only used in the media-button branch.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Sent when audio output is about to change, e.g. headphones unplugged, so
                // playback stops instead of moving to the speaker.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                    RadioHelper.stopPlayback(context, true);
                } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && (event != null)) {
                    // Only key-down is acted on, so a press that delivers both down and up events
                    // triggers one command.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        log("Action ---->" + intentAction + "  KeyEvent----->" + event.toString());

                        int keyCode = event.getKeyCode();

                        // These are independent checks. NEXT and PREVIOUS switch station; PLAY,
                        // PLAY_PAUSE and HEADSETHOOK all start playback rather than toggling;
                        // PAUSE and STOP stop it.
                        if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                            RadioHelper.playNextStation(context);
                        }

                        if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                            RadioHelper.playStream(context);
                        }

                        if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
                            RadioHelper.stopPlayback(context, true);
                        }

                        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
                            RadioHelper.playStream(context);
                        }

                        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
                            RadioHelper.playStream(context);
                        }

                        if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                            RadioHelper.playPrevStation(context);
                        }

                        if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {
                            RadioHelper.stopPlayback(context, true);
                        }
                    }
                }
            }

            // Checked apart from the media-button branch, so these actions work without a key
            // event.
            if (intentAction.equalsIgnoreCase(ACTION_CAST_NEXT)) {
                RadioHelper.playNextStation(context);
            }
            if (intentAction.equalsIgnoreCase(ACTION_CAST_PREV)) {
                RadioHelper.playPrevStation(context);
            }
            if (intentAction.equalsIgnoreCase(ACTION_CAST_STOP)) {
                RadioHelper.stopPlayback(context, true);
            }

            // For ordered broadcasts this stops lower-priority receivers from also handling the
            // same press.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }

        } else {
            if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(intentAction)) {
            }
        }
    }
}
