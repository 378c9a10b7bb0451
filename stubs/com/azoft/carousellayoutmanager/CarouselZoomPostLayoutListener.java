// Stands in for the carousel library com.azoft.carousellayoutmanager (not served): shrinks the
// items beside the centre one.
package com.azoft.carousellayoutmanager;

import android.view.View;

/**
 * Full size in the middle, 2/3 for the neighbours, 1/2 two items away, and so on.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1f / (1f + 0.5f * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
