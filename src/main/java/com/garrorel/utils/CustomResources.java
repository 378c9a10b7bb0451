package com.garrorel.utils;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * Reads colours from the given Resources without a theme.
 */
public class CustomResources {
    private final Resources resources;

    public CustomResources(Resources resources) {
        this.resources = resources;
    }

    public int getColor(int id) {
        return ResourcesCompat.getColor(resources, id, null);
    }
}
