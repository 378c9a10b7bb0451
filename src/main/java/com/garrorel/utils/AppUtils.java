package com.garrorel.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;

import androidx.palette.graphics.Palette;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the screens, the service and the widget.
 */
public class AppUtils {

    private static final String LOGO_CACHE_PREFIX = "logo:";

    /**
     * The station's logo at its own size.
     */
    public static Bitmap getChannelLogo(RadioChannel channel) {
        return getChannelLogo(channel, 0);
    }

    /**
     * The station's logo from the assets, or the placeholder picture when the station names none
     * or names one that does not exist, scaled to size x size pixels. A size of 0 or less (a view
     * not yet laid out) keeps the picture's own size. The bitmaps are kept in Universal Image
     * Loader's memory cache and shared, so callers must not recycle or change them.
     */
    public static Bitmap getChannelLogo(RadioChannel channel, int size) {
        String key = LOGO_CACHE_PREFIX + channel.logo + ":" + size;
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        Bitmap bitmap = cache.get(key);
        if (bitmap != null)
            return bitmap;

        bitmap = loadLogo(channel.logo);
        if (size > 0)
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

        cache.put(key, bitmap);
        return bitmap;
    }

    private static Bitmap loadLogo(String logo) {
        Context context = MyApp.getContext();
        if (!TextUtils.isEmpty(logo)) {
            try (InputStream in = context.getAssets().open(logo)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null)
                    return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_station_placeholder);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The user agent of the device's web view, or the system's http.agent when there is no web
     * view; empty when neither is known.
     */
    public static String getDefaultUserAgentString(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Opens the address in whatever app handles it, usually the browser.
     */
    public static void openURL(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick the app that shares the text.
     */
    public static void shareDialog(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The app's page in the store, for the share text.
     */
    public static String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + MyApp.getContext().getPackageName();
    }

    /**
     * The light vibrant swatch, else the light muted one; null when the picture has neither.
     */
    public static Palette.Swatch getLightSwatch(Palette palette) {
        Palette.Swatch swatch = palette.getLightVibrantSwatch();
        return swatch != null ? swatch : palette.getLightMutedSwatch();
    }

    /**
     * The dark vibrant swatch, else the dark muted one; null when the picture has neither.
     */
    public static Palette.Swatch getDarkSwatch(Palette palette) {
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        return swatch != null ? swatch : palette.getDarkMutedSwatch();
    }
}
