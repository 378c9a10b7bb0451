package com.garrorel.animeradio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import com.garrorel.animeradio.service.Const;
import com.garrorel.animeradio.service.RadioHelper;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * The application. It is the context that the rest of the app reaches through getContext(), and
 * it sets up Universal Image Loader, whose memory cache holds logos and artwork.
 */
public class MyApp extends Application implements Configuration.Provider {

    private static MyApp instance;

    public final ImageDisplayer defaultImageDisplayer = new ImageDisplayer(300);

    public static MyApp getContext() {
        return instance;
    }

    /**
     * The manifest's receivers may be created before onCreate, and they reach the app through
     * getContext, so the instance is set as soon as the app has its base context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The sleep timer's broadcasts reach the service through RadioHelper.
        IntentFilter sleepTimerFilter = new IntentFilter(Const.ACTION_FADE_OUT);
        sleepTimerFilter.addAction(Const.ACTION_STOP);
        ContextCompat.registerReceiver(this, sleepTimerReceiver, sleepTimerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // An eighth of the heap for decoded pictures.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8)))
                .build());
    }

    private final BroadcastReceiver sleepTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.ACTION_FADE_OUT.equals(intent.getAction()))
                RadioHelper.sleepTimerFadeout(context, true);
            else
                RadioHelper.stopPlayback(context, true);
        }
    };

    /**
     * WorkManager is set up on demand, the first time RadioHelper.requestStatus asks for it.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Puts a bitmap into an ImageView, fading it in when asked to.
     */
    public static class ImageDisplayer {
        private final int durationMillis;

        public ImageDisplayer(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        public void display(Bitmap bitmap, ImageView imageView, boolean animate) {
            imageView.setImageBitmap(bitmap);
            if (animate)
                FadeInBitmapDisplayer.animate(imageView, durationMillis);
        }
    }
}
