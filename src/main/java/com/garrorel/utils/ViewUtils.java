package com.garrorel.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ViewUtils {

    /**
     * Tints the drawable with the color and returns it. The drawable is mutated first, so other
     * drawables loaded from the same resource keep their look. Multiplying keeps the shading of
     * the image: a white icon takes the color exactly.
     */
    public static Drawable colorizeDrawable(Drawable drawable, int color) {
        Drawable colorized = drawable.mutate();
        colorized.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return colorized;
    }
}
