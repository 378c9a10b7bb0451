package com.garrorel.utils;

import android.widget.RemoteViews;

/**
 * View setters for RemoteViews that RemoteViews itself has no shortcut for. Each names a
 * remotable method of the target view.
 */
public class RemoteViewsUtils {

    /**
     * Tints an ImageView's image with the colour (ImageView.setColorFilter(int), SRC_ATOP).
     */
    public static void setImageTint(RemoteViews views, int viewId, int color) {
        views.setInt(viewId, "setColorFilter", color);
    }

    /**
     * Takes effect only on an ImageView with adjustViewBounds.
     */
    public static void setImageViewMaxHeight(RemoteViews views, int viewId, int maxHeight) {
        views.setInt(viewId, "setMaxHeight", maxHeight);
    }

    public static void setImageViewMaxWidth(RemoteViews views, int viewId, int maxWidth) {
        views.setInt(viewId, "setMaxWidth", maxWidth);
    }

    public static void setSingleLine(RemoteViews views, int viewId, boolean singleLine) {
        views.setBoolean(viewId, "setSingleLine", singleLine);
    }
}
