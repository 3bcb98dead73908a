/*
 * Chooses the number of grid columns on large screens so that each column's width comes closest to
 * the screen width divided by the configured span count. The RecyclerView is held weakly between
 * attach and detach. If the view has no width yet, a one-shot global-layout listener repeats the
 * calculation once layout is done. setSpanCount keeps the spanCount field in step with the span
 * count set on GridLayoutManager, and each later calculation starts from that field.
 */
package com.caldedex.sholawatlangitan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;

    /**
     * One-shot listener: it removes itself first, then applies a span count calculated from the
     * view's real width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener is only available from Jelly Bean on
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Example: screen width 1200 with span count 3 gives a desired width of 400; a 1600-pixel view
     * gives 533 (diff 133), then 400 (diff 0), then 320 (diff 80, worse, so the loop stops) and
     * settles on 4 columns.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        // Before attach or after detach, the count is returned unchanged.
        if (recyclerView == null) return (spanCount);
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        int screenWidth = 0, columnCount = spanCount, bestColumnCount = 0, columWidthDiff = Integer.MAX_VALUE,
                previousColumWidthDiff = columWidthDiff;
        // The loop tries at most nine counts, from spanCount up to spanCount + 8.
        final int maxColumnCount = 9;
        int desiredWidth = 0, actualWidth = recyclerView.getWidth();
        if (DisplayUtils.isLargeScreen(context)) {
            screenWidth = DisplayUtils.getScreenWidth(context);
            desiredWidth = screenWidth / spanCount;
            bestColumnCount = spanCount;
            // try up to nine more columns and keep the count whose width is closest to the desired one
            for (int i = 0; i < maxColumnCount; i++) {
                columnCount = spanCount + i;
                columWidthDiff = Math.abs(actualWidth / columnCount - desiredWidth);
                if (columWidthDiff < previousColumWidthDiff) {
                    previousColumWidthDiff = columWidthDiff;
                    bestColumnCount = columnCount;
                } else {
                    // An equal difference neither stops the search nor replaces the best count, so
                    // a tie keeps the smaller column count.
                    if (columWidthDiff > previousColumWidthDiff)
                        break;
                }
            }
            spanCount = bestColumnCount;
        }
        else {
            // On screens that are not large, the given count is kept as it is.
            spanCount = columnCount;
        }
        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
