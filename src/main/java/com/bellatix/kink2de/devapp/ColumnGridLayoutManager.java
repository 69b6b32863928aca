/*
 * Sets the grid's column count when the RecyclerView attaches to the window. If the view's width
 * is still zero, a one-shot global layout listener recomputes the count later. Otherwise, when
 * DisplayUtils allows adaptive columns, it tries counts from the minimum upward and keeps the one
 * whose column width is closest to the grid width divided by the minimum count.
 */
package com.bellatix.kink2de.devapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes span count automatically for the minimum width
 * of an item.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The minimum span count given to the constructor. Computed counts never replace it, so a
     * reattach at a narrower width can drop columns again.
     */
    protected int spanCount;
    /**
     * Held weakly so the manager does not keep the view alive. It is empty before attach and after
     * detach, and computeSpanCount then returns the minimum count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The reference must be stored first, or computeSpanCount would see null and just return
        // spanCount.
        this.setSpanCount(this.computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes span count for given minSpanCount
     *
     * @param minSpanCount the minimum span count required
     * @return the computed optimal span count
     */
    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int result = minSpanCount;
        if (recyclerView != null) {
            // Meanwhile result stays minSpanCount, so the grid lays out with the minimum count
            // until the listener fires.
            if (recyclerView.getWidth() == 0) {
                // RecyclerView width still zero, defer
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.useAdaptiveColumns(context)) {
                    int recyclerviewWidth = recyclerView.getWidth();
                    // Example: grid width 1200 and minSpanCount 3 give minItemWidth 400. For a
                    // view 1700 wide, 3 columns give 566 (deviation 166) and 4 give 425 (deviation
                    // 25). 5 give 340 (deviation 60), which rises, so the loop stops and returns
                    // 4.
                    int minItemWidth = DisplayUtils.getGridWidth(context) / minSpanCount;
                    int minDeviation = Integer.MAX_VALUE;
                    int previousDeviation = Integer.MAX_VALUE;
                    // allow eight additional columns max.
                    for (int i = 0; i < 9; i++) {
                        int currentSpanCount = minSpanCount + i;
                        int currentDeviation = Math.abs(
                                (recyclerviewWidth / currentSpanCount) - minItemWidth);
                        if (currentDeviation < minDeviation) {
                            result = currentSpanCount;
                            minDeviation = currentDeviation;
                        } else if (currentDeviation > previousDeviation) {
                            // deviation is increasing, so break
                            break;
                        }
                        // Updated on every pass, including ties, so the stop only fires once
                        // deviation actually grows.
                        previousDeviation = currentDeviation;
                    }
                }
            }
        }
        return result;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; before Jelly Bean the older
            // method name must be used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // If the width is still zero here, computeSpanCount registers another updater.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
