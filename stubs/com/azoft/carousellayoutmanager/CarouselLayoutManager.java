// Stands in for the carousel library com.azoft.carousellayoutmanager (not served): the layout
// manager, with the members DockModeFragment calls.
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the items out in a row (or a column) with one item in the middle and up to
 * maxVisibleItems on each side of it. With circleLayout the first item follows the last one.
 * The centre item is reported to the selection listeners once scrolling has settled on another
 * item than the last one reported or asked for by scrollToPosition/smoothScrollToPosition.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public interface OnCenterItemSelectionListener {

        void onCenterItemChanged(int adapterPosition);
    }

    /**
     * Changes a child after it is laid out. itemPositionToCenterDiff is 0 for the centre item, -1
     * and 1 for its neighbours, fractions while scrolling.
     */
    public interface PostLayoutListener {

        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int orientation;
    private final boolean circleLayout;
    private int maxVisibleItems = 2;
    private PostLayoutListener postLayoutListener = null;
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();

    /**
     * Size of one item along the scrolling axis, in pixels; 0 before the first layout.
     */
    private int itemSize = 0;
    /**
     * Scrolled distance in pixels: itemSize * n puts item n in the middle.
     */
    private int scrollOffset = 0;
    private int pendingScrollPosition = RecyclerView.NO_POSITION;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * The adapter position in the middle (nearest to it while scrolling), or NO_POSITION without
     * items.
     */
    public int getCenterItemPosition() {
        if (pendingScrollPosition != RecyclerView.NO_POSITION)
            return pendingScrollPosition;
        if (getItemCount() == 0)
            return RecyclerView.NO_POSITION;
        return itemSize == 0 ? 0 : toAdapterPosition(Math.round(scrollOffset / (float) itemSize));
    }

    /**
     * Pixels to scroll so that the item nearest to the middle is exactly in the middle.
     */
    public int getOffsetCenterView() {
        return itemSize == 0 ? 0 : Math.round(scrollOffset / (float) itemSize) * itemSize - scrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        selectedPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        selectedPosition = position;
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return canScrollHorizontally() ? -distanceToCenter(view) : 0;
            }

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                return canScrollVertically() ? -distanceToCenter(view) : 0;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int count = getItemCount();
        if (count == 0 || itemSize == 0)
            return null;
        float diff = targetPosition - scrollOffset / (float) itemSize;
        if (circleLayout) {
            // the shorter way round
            diff = ((diff % count) + count) % count;
            if (diff > count / 2f)
                diff -= count;
        }
        float direction = Math.signum(diff);
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            itemSize = 0;
            scrollOffset = 0;
            return;
        }

        // every item is taken to be as large as the first one
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        int size = Math.max(1, orientation == HORIZONTAL ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first));
        if (itemSize != 0 && itemSize != size)
            scrollOffset = Math.round(scrollOffset * (size / (float) itemSize));
        itemSize = size;

        if (pendingScrollPosition != RecyclerView.NO_POSITION) {
            scrollOffset = pendingScrollPosition * itemSize;
            pendingScrollPosition = RecyclerView.NO_POSITION;
        }
        scrollOffset = normalizeOffset(scrollOffset, count);

        // the first layout reports nothing: the item it shows is not a choice
        if (selectedPosition == RecyclerView.NO_POSITION)
            selectedPosition = getCenterItemPosition();

        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    /**
     * A child taking the focus does not scroll the carousel; only scrolling changes the centre.
     */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE)
            return;
        int center = getCenterItemPosition();
        if (center != RecyclerView.NO_POSITION && center != selectedPosition) {
            selectedPosition = center;
            for (OnCenterItemSelectionListener listener : new ArrayList<>(selectionListeners))
                listener.onCenterItemChanged(center);
        }
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        int count = getItemCount();
        if (getChildCount() == 0 || itemSize == 0 || count == 0 || delta == 0)
            return 0;
        int old = scrollOffset;
        scrollOffset = normalizeOffset(old + delta, count);
        fill(recycler);
        return circleLayout ? delta : scrollOffset - old;
    }

    private int normalizeOffset(int offset, int count) {
        if (circleLayout)
            return Math.floorMod(offset, count * itemSize);
        return Math.max(0, Math.min(offset, (count - 1) * itemSize));
    }

    private int toAdapterPosition(int index) {
        int count = getItemCount();
        return circleLayout ? Math.floorMod(index, count) : Math.max(0, Math.min(index, count - 1));
    }

    /**
     * Lays out the middle item and its neighbours; the farther ones are added first, so nearer
     * ones are drawn over them.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);

        int count = getItemCount();
        int center = Math.round(scrollOffset / (float) itemSize);
        // pairs of adapter position and unwrapped index, nearest first; with few items in a
        // circle each item is shown once, on the nearer side
        List<int[]> items = new ArrayList<>();
        boolean[] placed = new boolean[count];
        for (int distance = 0; distance <= maxVisibleItems; distance++) {
            for (int side = -1; side <= 1; side += 2) {
                int index = center + side * distance;
                if (circleLayout || (index >= 0 && index < count)) {
                    int position = Math.floorMod(index, count);
                    if (!placed[position]) {
                        placed[position] = true;
                        items.add(new int[]{position, index});
                    }
                }
            }
        }

        int mainCenter = orientation == HORIZONTAL
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int crossCenter = orientation == HORIZONTAL
                ? getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2
                : getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;

        for (int i = items.size() - 1; i >= 0; i--) {
            View child = recycler.getViewForPosition(items.get(i)[0]);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            int shift = items.get(i)[1] * itemSize - scrollOffset;
            if (orientation == HORIZONTAL) {
                int left = mainCenter - width / 2 + shift;
                int top = crossCenter - height / 2;
                layoutDecorated(child, left, top, left + width, top + height);
            } else {
                int left = crossCenter - width / 2;
                int top = mainCenter - height / 2 + shift;
                layoutDecorated(child, left, top, left + width, top + height);
            }
            if (postLayoutListener != null)
                postLayoutListener.transformChild(child, shift / (float) itemSize, orientation);
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);
    }

    /**
     * Pixels from the middle of the list to the middle of the child, along the scrolling axis.
     */
    private int distanceToCenter(View child) {
        if (orientation == HORIZONTAL)
            return (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
                    - (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
        return (getDecoratedTop(child) + getDecoratedBottom(child)) / 2
                - (getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
    }
}
