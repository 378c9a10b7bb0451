package com.garrorel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipUtils {

    private static final String PREFS_NAME = "tooltips";

    /**
     * Shows a tooltip by the anchor. Each id is shown by itself only once: later calls with
     * showAlways false do nothing, so a screen can offer its hints on every start. Help passes
     * true and shows it again; a tooltip of the same id on screen is replaced.
     */
    public static void showTooltip(Context context, int id, View anchor, String text,
                                   Tooltip.Gravity gravity, boolean showAlways) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = "shown_" + id;
        if (!showAlways && prefs.getBoolean(key, false))
            return;

        prefs.edit().putBoolean(key, true).apply();

        Tooltip.make(context, new Tooltip.Builder(id)
                .anchor(anchor, gravity)
                .text(text)
                .build())
                .show();
    }
}
