package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garrorel.animeradio.base.R;

public class ImageViewUtils {

    /**
     * Longest side of the copy that is blurred. The view that shows it scales it up, which blurs it
     * further.
     */
    private static final int BLUR_SIZE = 64;
    private static final int BLUR_RADIUS = 3;
    private static final int BLUR_PASSES = 3;

    private static final LruCache<String, Bitmap> blurCache = new LruCache<>(8);

    /**
     * What updateImageView last showed in a view, kept in the view's tag.
     */
    private static class ImageState {
        final int id;
        final boolean active;

        ImageState(int id, boolean active) {
            this.id = id;
            this.active = active;
        }
    }

    /**
     * Shows the bitmap of the item with the given id. When the item becomes the active one (the
     * playing station), the picture zooms once; rebinding it while it stays active does not
     * replay the zoom.
     */
    public static void updateImageView(ImageView imageView, Bitmap bitmap, int id, boolean isActive) {
        Object tag = imageView.getTag();
        boolean wasActive = tag instanceof ImageState
                && ((ImageState) tag).id == id
                && ((ImageState) tag).active;

        imageView.setImageBitmap(bitmap);

        if (isActive && !wasActive) {
            imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.picture_zoom));
        } else if (!isActive) {
            imageView.clearAnimation();
        }

        imageView.setTag(new ImageState(id, isActive));
    }

    /**
     * A blurred copy of the bitmap, for backgrounds: a downscaled copy under a few box blur passes.
     * Results are cached by key (the image's hash or path); a null key skips the cache. Returns
     * null for a null bitmap.
     */
    public static Bitmap getBlurredImage(Context context, Bitmap bitmap, String key) {
        if (bitmap == null)
            return null;

        if (key != null) {
            Bitmap cached = blurCache.get(key);
            if (cached != null)
                return cached;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) BLUR_SIZE / Math.max(width, height));
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));

        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[pixels.length];
        for (int i = 0; i < BLUR_PASSES; i++) {
            boxBlur(pixels, buffer, width, height, BLUR_RADIUS, true);
            boxBlur(buffer, pixels, width, height, BLUR_RADIUS, false);
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);

        if (key != null)
            blurCache.put(key, blurred);

        return blurred;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst. Each channel of a
     * pixel becomes the mean of the 2 * radius + 1 pixels around it; pixels beyond the edge repeat
     * the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;

            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
