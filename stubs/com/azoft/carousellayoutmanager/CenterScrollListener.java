// Stands in for the carousel library com.azoft.carousellayoutmanager (not served): settles the
// carousel on an item.
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

/**
 * When scrolling stops between two items, scrolls on smoothly until the nearest one is centred.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(layoutManager instanceof CarouselLayoutManager))
            return;
        CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) layoutManager;
        int offset = carouselLayoutManager.getOffsetCenterView();
        if (offset == 0)
            return;
        if (carouselLayoutManager.getOrientation() == CarouselLayoutManager.HORIZONTAL)
            recyclerView.smoothScrollBy(offset, 0);
        else
            recyclerView.smoothScrollBy(0, offset);
    }
}
