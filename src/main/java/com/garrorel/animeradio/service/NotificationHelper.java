package com.garrorel.animeradio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;

/**
 * The media notification of RadioService: station, song and play state, with previous,
 * play/pause, next and close. The service is in the foreground while the notification shows
 * playback, and whenever it was started from background.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final Service service;
    private final NotificationManagerCompat notificationManager;

    // what the notification shows, kept for updatePlayState and checkForeground
    private String radioName = "";
    private String artist = "";
    private String title = "";
    private Bitmap image = null;
    private MediaSessionCompat mediaSession = null;
    private boolean isPlaying = false;

    private boolean shown = false;
    private boolean foreground = false;

    public NotificationHelper(Service service) {
        this.service = service;
        notificationManager = NotificationManagerCompat.from(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * artist may hold a status such as "Buffering" with an empty title. While isPlaying the
     * service runs in the foreground. allowUpdate marks an update of what is shown (a new song or
     * its artwork), posted without alerting again.
     */
    public synchronized void showNotification(String radioName, String artist, String title, Bitmap image,
                                              MediaSessionCompat mediaSession, boolean isPlaying, boolean allowUpdate) {
        this.radioName = radioName;
        this.artist = artist;
        this.title = title;
        this.image = image;
        this.mediaSession = mediaSession;
        this.isPlaying = isPlaying;
        post(build(allowUpdate));
    }

    /**
     * Shows the play state on the notification that is shown, if one is. Not playing, the
     * service leaves the foreground and the notification stays.
     */
    public synchronized void updatePlayState(boolean isPlaying) {
        if (!shown)
            return;
        this.isPlaying = isPlaying;
        post(build(true));
    }

    /**
     * A service started from background must be in the foreground soon: with no notification yet,
     * the current station's is shown.
     */
    public synchronized void checkForeground() {
        if (foreground)
            return;
        if (!shown) {
            radioName = RadioList.getInstance().getCurrentChannel().name;
            artist = "";
            title = "";
            image = null;
        }
        startForeground(build(true));
    }

    public synchronized void killNotification() {
        if (foreground)
            service.stopForeground(true);
        foreground = false;
        notificationManager.cancel(NOTIFICATION_ID);
        shown = false;
    }

    private void post(Notification notification) {
        if (isPlaying) {
            startForeground(notification);
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
            shown = true;
            if (foreground)
                service.stopForeground(false);
            foreground = false;
        }
    }

    private void startForeground(Notification notification) {
        try {
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } catch (IllegalStateException e) {
            // Android 12+ refuses the foreground to a service in background that was not started
            // for it; the notification still shows.
            e.printStackTrace();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        shown = true;
    }

    private Notification build(boolean silent) {
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        if (mediaSession != null)
            style.setMediaSession(mediaSession.getSessionToken());

        Intent activity = new Intent(service, RadioActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(radioName)
                .setContentText(RadioService.getLastSongInfo(artist, title))
                .setLargeIcon(image)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setShowWhen(false)
                .setOnlyAlertOnce(silent)
                .setOngoing(isPlaying)
                .addAction(R.drawable.ic_action_prev, service.getString(R.string.tooltip_prev),
                        serviceIntent(RadioService.ACTION_PLAY_PREV_STREAM))
                .addAction(isPlaying ? R.drawable.ic_action_pause : R.drawable.ic_action_play,
                        service.getString(isPlaying ? R.string.pause : R.string.play),
                        serviceIntent(isPlaying ? RadioService.ACTION_PAUSE_PLAYBACK : RadioService.ACTION_PLAY_STREAM))
                .addAction(R.drawable.ic_action_next, service.getString(R.string.tooltip_next),
                        serviceIntent(RadioService.ACTION_PLAY_NEXT_STREAM))
                .addAction(R.drawable.ic_action_close, service.getString(R.string.close),
                        serviceIntent(RadioService.ACTION_STOP_SERVICE))
                .setStyle(style)
                .build();
    }

    /**
     * Sent as RadioHelper sends from background: the service is started for the foreground.
     */
    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(service, RadioService.class);
        intent.setAction(action);
        intent.putExtra(RadioService.FIELD_FROM_BACKGROUND, true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(service, action.hashCode(), intent, flags);
        return PendingIntent.getService(service, action.hashCode(), intent, flags);
    }
}
