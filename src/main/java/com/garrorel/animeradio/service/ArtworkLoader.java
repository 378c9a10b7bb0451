/*
 * Looks up artwork for a text query and returns it as a Bitmap. It fetches a results page with
 * Ion, pulls the largest inline base64 thumbnail out of the HTML, and decodes it. Found images go
 * into the Universal Image Loader memory cache under the query plus a suffix. getImage therefore
 * answers cache hits at once and fetches only on a miss with a callback. Static state records the
 * last accepted query and whether to use a random user agent from the built-in list.
 */
package com.garrorel.animeradio.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.garrorel.animeradio.MyApp;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

// Обложку ищем парсингом выдачи Google Images

public class ArtworkLoader {

    private static final String TAG = "ArtworkLoader";
    /**
     * Main-looper handler, so artwork found in the Ion response reaches the callback on the UI
     * thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    private static final String CACHE_SUFFIX = "_artwork";

    /**
     * Set only after the rejection checks pass, so getLastImage repeats the latest accepted query.
     */
    static String lastRequest = "";

    /**
     * Returns a bitmap only on a cache hit. On a miss it returns null, and if callback is non-null
     * it later calls onArtworkLoaded on the main thread. Nothing is reported when the fetch fails
     * or no image is found.
     */
    public static Bitmap getImage(String request, ArtworkLoadingCallback callback) {

        // Queries under three characters, or containing "unknown" or "errorcode" in any case,
        // return null before the cache or lastRequest is touched.
        if (request.length() < 3 || request.toLowerCase().contains("unknown")) return null;
        if (request.toLowerCase().contains("errorcode")) return null;

        Bitmap result = ImageLoader.getInstance().getMemoryCache().get(request + CACHE_SUFFIX);
        lastRequest = request;

        // A hit calls the callback synchronously on the caller's thread before returning.
        if (result != null) {
            if (callback != null) {
                callback.onArtworkLoaded(request, result);
            }
            return result;
        }

        if (callback != null) {
            // Underscores become spaces for the search, e.g. "Some_Title" searches "Some Title";
            // the cache key keeps the original request.
            String query = request.replaceAll("_", " ");
            String queryEncoded;
            try {
                queryEncoded = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            String url = "https://www.google.com/search?q=" + queryEncoded + "&tbm=isch&safe=active&tbs=isz:m&imgar=s";

            LogHelper.d(TAG, "Search for: " + request);
            LogHelper.d(TAG, url);
            LogHelper.d(TAG, userAgent);

            com.koushikdutta.ion.Ion.with(MyApp.getContext())
                    .load(url)
                    .addHeader("Cookie", "SOCS=CAESOAgUEitib3FfaWRlbnRpdHlmcm9udGVuZHVpc2VydmVyXzIwMjMwODA4LjA1X3AwGgVlbi1VUyACGgYIgLrgpgY")
                    .addHeader("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .addHeader("Accept-Encoding", "gzip")
                    .userAgent(getUserAgent())
                    .asString()
                    .setCallback(
                            (e, html) -> {
                                if (html != null) {
                                    LogHelper.d(TAG, "HTML size: " + html.length());
                                    // A page under 100000 characters switches all later requests
                                    // to random user agents via the static flag, which nothing
                                    // here clears. The page is still parsed.
                                    if (html.length() < 100000) {
                                        useCustomUserAgent = true;
                                    }
                                    Bitmap bitmap = extractImage(html);

                                    if (bitmap != null) {
                                        LogHelper.d(TAG, "Image found");
                                        // Cached before the callback is posted, so a repeat of the
                                        // same query is a hit.
                                        ImageLoader.getInstance().getMemoryCache()
                                                .put(request + CACHE_SUFFIX, bitmap);
                                        handler.post(
                                                () -> callback.onArtworkLoaded(request, bitmap));
                                    } else {
                                        LogHelper.d(TAG, "Image not found");
                                    }
                                }
                            });
        }

        return null;
    }

    /**
     * With a null callback no fetch starts, so this returns only an already cached image for the
     * last query, or null.
     */
    public static Bitmap getLastImage(int size) {

        return getImage(lastRequest, null);
    }

    private static final byte[][] userAgents = new byte[][] {
            "Mozilla/5.0 (Linux; Android 9.0; SM-G935F Build/JZO54K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.0; en-us; GT-I9100 Build/ICS.MID8065.20121222) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0.0; Lenovo A6000 Build/HDLenovo A6000) AppleWebKit/537.36 (KHTML. like Gecko) Version/4.0 Chrome/39.0.0.0 Mobile Safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0.0; G8142 Build/47.1.A.12.205) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.91 Mobile Safari/537.36"
                    .getBytes(),
            "mozilla/5.0 (linux; android 9.0; gt-s7275 build/jdq39) applewebkit/537.36 (khtml, like gecko) chrome/31.0.1650.59 mobile safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0; SM-G900F Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.0; en-gb; SM-G900F Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                    .getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.1; en-US; Optimus 2X Build/FRG83G) AppleWebKit/51.0 (KHTML, like Gecko) Version/4.0 Mobile Safari/51.0,"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1; SM-J700F Build/LMY48B) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/65.0.3325.109 Mobile Safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.1.1; en-in; C1904 Build/15.4.A.1.9) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1.2; Redmi Note 4 Build/MRA58K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.158 Mobile Safari/537.36"
                    .getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1.1; MI MAX 2 Build/NMF26F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Mobile Safari/537.36"
                    .getBytes()
    };

    /**
     * Read once at class load from the app context; if it is empty, getUserAgent uses the list
     * instead.
     */
    private static final String userAgent =
            AppUtils.getDefaultUserAgentString(MyApp.getContext());
    private static boolean useCustomUserAgent = false;

    /**
     * Once the flag is set or the default is empty, each call picks a fresh random entry from the
     * list.
     */
    private static String getUserAgent() {
        if (useCustomUserAgent || TextUtils.isEmpty(userAgent)) {
            return new String(userAgents[new Random().nextInt(userAgents.length)]);
        } else {
            return userAgent;
        }
    }

    /**
     * Tries the " id='fld_" marker first and falls back to "setImgSrcDynamic('i" only when it is
     * absent. For i from 1 to 19 it then looks for marker plus i, e.g. " id='fld_3", and keeps the
     * longest base64 payload found.
     */
    private static Bitmap extractImage(String html) {
        if (html == null) return null;

        String bg64 = "";

        String bg64tag = " id='fld_";
        int pos64tag = html.indexOf(bg64tag);
        if (pos64tag == -1) {
            bg64tag = "setImgSrcDynamic('i";
            pos64tag = html.indexOf(bg64tag);
        }

        int cnt = 0;

        if (pos64tag > 0) {
            int lastLen = 0;
            for (int i = 1; i < 20; i++) {
                int pos = html.indexOf(bg64tag + i);
                if (pos != -1) {
                    // Adding 7 skips the seven characters of "base64," so the substring starts at
                    // the payload itself.
                    int pos64start = html.indexOf("base64,", pos) + 7;
                    int pos64end = html.indexOf("'", pos64start);
                    // The payload ends at whichever quote comes first; with no double quote after
                    // it, the single quote is used.
                    int pos64end2 = html.indexOf("\"", pos64start);
                    if (pos64end2 == -1) pos64end2 = pos64end;

                    String t = html.substring(pos64start, Math.min(pos64end, pos64end2))
                                       .replaceAll("\\\\", "");

                    LogHelper.d(TAG, "Image size " + t.length());
                    // The first payload over 10000 characters wins at once and ends the loop;
                    // shorter ones only replace a shorter best.
                    if (t.length() > bg64.length()) {
                        if (t.length() > 10000) {
                            bg64 = t;
                            break;
                        }
                        bg64 = t;
                    }
                    // Counts hits whose length equals the previous hit's, e.g. lengths 500, 500,
                    // 500 give cnt 2.
                    if (t.length() == lastLen) {
                        cnt++;
                    }
                    lastLen = t.length();
                }
            }
        }

        // Five or more repeated lengths with a best under 3000 characters count as no usable
        // image.
        if (cnt >= 5 && bg64.length() < 3000) {
            return null;
        }

        // Malformed base64 makes Base64.decode throw IllegalArgumentException, caught below. Bytes
        // that are not an image make decodeByteArray return null.
        try {
            final byte[] vec = Base64.decode(bg64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(vec, 0, vec.length);
        } catch (Exception e) {
            System.out.println(bg64);
            e.printStackTrace();
        }

        return null;
    }
}
