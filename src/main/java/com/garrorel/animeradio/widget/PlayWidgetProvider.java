/*
 * Drives a home-screen playback widget from status broadcasts sent by RadioService. onReceive
 * reads channel, song and playback state from an ACTION_WIDGET_UPDATE intent, stores them in
 * static fields, and calls onUpdate only when something visible changed. onUpdate builds one
 * RemoteViews with text, play or pause button, artwork, blurred background and a palette tint. It
 * then adjusts logo size, line wrapping and the info line per widget size before pushing the views
 * to each widget id. The static fields are what carry state from one broadcast to the next,
 * because the system creates a new provider instance for each broadcast.
 */
package com.garrorel.animeradio.widget;

import androidx.palette.graphics.Palette;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.RemoteViewsUtils;

import org.apache.commons.lang3.StringUtils;

public class PlayWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "PlayWidgetProvider";

    /**
     * Built once per instance in the constructor and attached to the buttons in getViews; the
     * service intents differ only by action, which is enough for the system to keep them apart
     * despite the shared request code.
     */
    PendingIntent showAppIntent;
    PendingIntent playPendingIntent;
    PendingIntent pausePendingIntent;
    PendingIntent nextPendingIntent;
    PendingIntent prevPendingIntent;

    /**
     * Overwritten in onUpdate from channelId, so this initial value is only seen before the first
     * redraw.
     */
    private RadioChannel radioChannel = RadioList.getInstance().getCurrentChannel();
    /**
     * Last state drawn, kept static so that it survives across provider instances; onReceive
     * compares incoming extras against these to skip redundant redraws.
     */
    private static int channelId = -1;
    private static String artist = "";
    private static String title = "";
    private static String channelName = "";
    private static RadioService.PlaybackState playbackState = RadioService.PlaybackState.STOPPED;

    /**
     * Android 12 and later require every PendingIntent to state its mutability; these never need
     * filling in by the sender.
     */
    private final int INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;
    private final int REQUEST_CODE = 32132;

    public PlayWidgetProvider() {
        super();
        // A receiver constructor has no Context of its own, so the application context is used to
        // build the intents.
        MyApp context = MyApp.getContext();
        Intent intentPlay = new Intent(context, RadioService.class);
        intentPlay.setAction(RadioService.ACTION_PLAY_STREAM);

        Intent intentPause = new Intent(context, RadioService.class);
        intentPause.setAction(RadioService.ACTION_PAUSE_PLAYBACK);

        Intent intentNext = new Intent(context, RadioService.class);
        intentNext.setAction(RadioService.ACTION_PLAY_NEXT_STREAM);

        Intent intentPrev = new Intent(context, RadioService.class);
        intentPrev.setAction(RadioService.ACTION_PLAY_PREV_STREAM);

        // From Android O on, an app in the background may not start a plain service, so the
        // buttons launch RadioService as a foreground service there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            playPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, intentPlay, INTENT_FLAGS);
            pausePendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, intentPause, INTENT_FLAGS);
            nextPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, intentNext, INTENT_FLAGS);
            prevPendingIntent = PendingIntent.getForegroundService(context, REQUEST_CODE, intentPrev, INTENT_FLAGS);
        } else {
            playPendingIntent = PendingIntent.getService(context, REQUEST_CODE, intentPlay, INTENT_FLAGS);
            pausePendingIntent = PendingIntent.getService(context, REQUEST_CODE, intentPause, INTENT_FLAGS);
            nextPendingIntent = PendingIntent.getService(context, REQUEST_CODE, intentNext, INTENT_FLAGS);
            prevPendingIntent = PendingIntent.getService(context, REQUEST_CODE, intentPrev, INTENT_FLAGS);
        }

        Intent appIntent = new Intent(context, RadioActivity.class);
        showAppIntent = PendingIntent.getActivity(context, REQUEST_CODE, appIntent, INTENT_FLAGS);

    }

    /**
     * Returns a fresh RemoteViews on each call with the click targets and button icons set; the
     * whole widget area opens RadioActivity, and each button sends its action to RadioService.
     */
    private RemoteViews getViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);

        views.setOnClickPendingIntent(R.id.rlWidget, showAppIntent);
        views.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);
        views.setOnClickPendingIntent(R.id.btnPause, pausePendingIntent);
        views.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.btnPrev, prevPendingIntent);

        views.setImageViewResource(R.id.btnPlay, R.drawable.ic_action_play_widget);
        views.setImageViewResource(R.id.btnPause, R.drawable.ic_action_pause_widget);
        views.setImageViewResource(R.id.btnNext, R.drawable.ic_action_next_widget);
        views.setImageViewResource(R.id.btnPrev, R.drawable.ic_action_prev_widget);
        return views;
    }

    /**
     * Takes the target height in dp and converts it to pixels, keeping the aspect ratio; e.g. a
     * 300x200 photo, newHeight 50 and density 2 give 100 px high and 300*100/200 = 150 px wide.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;
        newHeight = (int) (newHeight * densityMultiplier);
        int newWidth = (int) ((double) (photo.getWidth() * newHeight) / photo.getHeight());
        return Bitmap.createScaledBitmap(photo, newWidth, newHeight, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogHelper.i(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogHelper.i(TAG, "onEnabled");
        // When the first widget instance is placed, status is requested through RadioHelper with
        // true; the reply reaches the widget through onReceive.
        RadioHelper.requestStatus(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (action != null && action.equalsIgnoreCase(RadioService.ACTION_WIDGET_UPDATE) && mgr != null) {
            ComponentName cn = new ComponentName(context, PlayWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no widget placed, the broadcast is ignored and the static state is left
            // unchanged.
            if (ids.length > 0) {

                // The extra is an ordinal into PlaybackState; a missing extra gives the first
                // constant, and a value outside the enum range throws.
                RadioService.PlaybackState playbackStateNew = RadioService.PlaybackState.values()[intent.getIntExtra("playbackState", 0)];
                int channelIdNew = intent.getIntExtra("channelId", 0);

                // Stored even when no redraw follows, so a later redraw uses the newest channel
                // name.
                channelName = intent.getStringExtra("radioTitle");
                String artistNew = StringUtils.defaultString(intent.getStringExtra("songInfoArtist"));
                String titleNew = intent.getStringExtra("songInfoTitle");
                boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);

                LogHelper.i(TAG, "onReceive: ",channelIdNew, channelName, artistNew, titleNew, forceUpdate);

                // A change of title alone does not cause a redraw, and artists are compared
                // ignoring case; forceUpdate bypasses both checks.
                if (forceUpdate || (channelId != channelIdNew || !artist.equalsIgnoreCase(artistNew) || playbackState != playbackStateNew)) {
                    channelId = channelIdNew;
                    artist = artistNew;
                    title = titleNew;
                    playbackState = playbackStateNew;
                    LogHelper.i(TAG, "call OnUpdate: ");
                    onUpdate(context, mgr, ids);
                }
            }
        }
        // Lets the base class route the standard widget broadcasts, such as APPWIDGET_UPDATE,
        // which also reach onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        radioChannel = RadioList.getInstance().getChannel(channelId);
        String songInfo = RadioService.getLastSongInfo(artist, title);

        LogHelper.i(TAG, "onUpdate: ", radioChannel, playbackState, channelId, songInfo, "IDs:", appWidgetIds.length);

        RemoteViews views = getViews(context);
        boolean emptySongInfo = TextUtils.isEmpty(songInfo);

        // Picks the text layout: while connecting, the channel name is shown with a connecting
        // message; with no song info, or while stopped or paused, only the channel name is shown;
        // otherwise the song is the title and the channel name is the second line.
        if (playbackState == RadioService.PlaybackState.CONNECTING) {
            songInfo = context.getString(R.string.connecting_to_stream);
            views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
            views.setTextViewText(R.id.tvTitle, channelName);
            views.setTextViewText(R.id.tvInfo, songInfo);
        } else if (emptySongInfo || playbackState == RadioService.PlaybackState.STOPPED || playbackState == RadioService.PlaybackState.PAUSED) {
            views.setTextViewText(R.id.tvTitle, channelName);
            views.setViewVisibility(R.id.tvInfo, View.GONE);
            // Forcing this keeps tvInfo hidden in the per-widget loop below. When connecting
            // without song info, it stays true, so the loop hides the connecting message again.
            emptySongInfo = true;
        } else {
            views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
            views.setTextViewText(R.id.tvTitle, songInfo);
            views.setTextViewText(R.id.tvInfo, channelName);
        }

        // CONNECTING and PLAY both show the pause button.
        if (playbackState == RadioService.PlaybackState.PAUSED || playbackState == RadioService.PlaybackState.STOPPED) {
            views.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            views.setViewVisibility(R.id.btnPause, View.GONE);
        } else {
            views.setViewVisibility(R.id.btnPlay, View.GONE);
            views.setViewVisibility(R.id.btnPause, View.VISIBLE);
        }

        // Without a channel for channelId, no widget is pushed at all, so the widgets keep their
        // last drawn views.
        if (radioChannel != null) {

            Bitmap icon = null;
            Bitmap blurredBg = null;

            // Track artwork is only tried while playing with real song info and with the
            // preference on, which defaults to true; in any other case, or when loading fails, the
            // channel logo is used.
            if (songInfo != null && songInfo.length() > 1 && playbackState == RadioService.PlaybackState.PLAY && Prefs.getPrefs().getBoolean("pref_look_for_track_image", true)) {
                final String artworkUrl = RadioService.getArtworkInfo();
                icon = ArtworkLoader.getImage(artworkUrl, null);
                blurredBg = ImageViewUtils.getBlurredImage(context, icon, songInfo);
            }

            if (null == icon) {
                LogHelper.i(TAG, "null image", songInfo, playbackState);
                icon = AppUtils.getChannelLogo(radioChannel);
                blurredBg = ImageViewUtils.getBlurredImage(context, icon, radioChannel.logo);
            }

            if (icon != null) {
                views.setImageViewBitmap(R.id.ivLogo, icon);
                views.setImageViewBitmap(R.id.ivBlurredBg, blurredBg);

                // If no light swatch is found, text and button colours stay as set by the layout.
                Palette.Swatch swatch = AppUtils.getLightSwatch(Palette.from(icon).generate());
                if (swatch != null) {
                    views.setTextColor(R.id.tvTitle, swatch.getRgb());
                    views.setTextColor(R.id.tvInfo, swatch.getRgb());

                    RemoteViewsUtils.setImageTint(views, R.id.btnPlay, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnPause, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnNext, swatch.getRgb());
                    RemoteViewsUtils.setImageTint(views, R.id.btnPrev, swatch.getRgb());

                }

            }

            // Get all ids
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

                // Pick width and height by orientation
                int width, height;

                // Widget option sizes are in dp. In portrait the widget is narrowest and tallest,
                // so min width and max height are used, and the reverse in landscape.
                boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (portrait) {
                    width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                } else {
                    width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                }

                // A tall widget caps the logo at half the widget width, e.g. width 250 and height
                // 150 give 150 > 125, so the logo is at most dpToPx(125) wide; a wide, short
                // widget leaves it unlimited.
                if (height > width / 2) {
                    RemoteViewsUtils.setImageViewMaxHeight(views, R.id.ivLogo, Integer.MAX_VALUE);
                    RemoteViewsUtils.setImageViewMaxWidth(views, R.id.ivLogo, AppUtils.dpToPx(width / 2));
                } else {
                    RemoteViewsUtils.setImageViewMaxHeight(views, R.id.ivLogo, Integer.MAX_VALUE);
                    RemoteViewsUtils.setImageViewMaxWidth(views, R.id.ivLogo, Integer.MAX_VALUE);
                }

                // Text wraps only in widgets taller than 200 dp.
                if (height > 200) {
                    RemoteViewsUtils.setSingleLine(views, R.id.tvTitle, false);
                    RemoteViewsUtils.setSingleLine(views, R.id.tvInfo, false);
                } else {
                    RemoteViewsUtils.setSingleLine(views, R.id.tvTitle, true);
                    RemoteViewsUtils.setSingleLine(views, R.id.tvInfo, true);
                }

                // This last visibility setting overrides the one chosen above: the info line
                // appears only from 100 dp of height and when there is song info.
                if (height >= 100 && !emptySongInfo) {
                    views.setViewVisibility(R.id.tvInfo, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tvInfo, View.GONE);
                }

                LogHelper.i(TAG, "updateAppWidget: ", appWidgetId);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }


        }
    }

}
