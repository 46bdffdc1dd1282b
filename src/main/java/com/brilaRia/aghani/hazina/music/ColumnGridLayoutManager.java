package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that can adapt its number of columns to the width of
 * the RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // number of column counts tried, starting with the initial span count
    private static final int GRID_COLUMNS_TOLERANCE = 9;

    /**
     * Weak, so this manager does not keep a detached RecyclerView alive. It is reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The count given to the constructor. Every recomputation starts from it, so repeated layouts
     * give the same count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries initialSpanCount up to initialSpanCount + 8 columns and never returns fewer than
     * initialSpanCount, which must be above 0. Example: grid width 600 with 3 spans gives a
     * desired width of 200. In a 1000 px view, 3, 4 and 5 columns give differences 133, 50 and 0.
     * 6 gives 34, which is more than 0, so the loop stops and returns 5.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        // get RecyclerView to compute spanCount for
        // abort if not attached to any RecyclerView or out of memory
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // if view has not been measured, yet, break off the check and register
        // a listener that will fire again when the view is initially laid out
        // the size can be 0 on first call
        if (recyclerView.getWidth() == 0) {
            // Each such call adds a listener. Each listener removes itself after its first layout
            // pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return initialSpanCount;
        } else {
            final Context context = recyclerView.getContext();

            // if cells should keep a fixed width
            if (ThemeUtils.useFixedCellWidth(context)) {
                final int viewWidth = recyclerView.getWidth();
                final int desiredCellWidth = ThemeUtils.getGridWidth(context) / initialSpanCount;

                // find number of columns that give a cell width closest to the desired size
                int cellWidth;
                int newColumnDiff;
                int previousColumnDiff = Integer.MAX_VALUE;
                int bestColumnDiff = Integer.MAX_VALUE;
                int bestColumns = initialSpanCount;
                for (int columns = initialSpanCount; columns < initialSpanCount + GRID_COLUMNS_TOLERANCE; columns++) {
                    cellWidth = viewWidth / columns;
                    newColumnDiff = Math.abs(cellWidth - desiredCellWidth);
                    if (newColumnDiff < bestColumnDiff) {
                        bestColumnDiff = newColumnDiff;
                        bestColumns = columns;
                    } else if (newColumnDiff > previousColumnDiff) {
                        // no need to continue checking, because the differences
                        // have started growing again
                        break;
                    }
                    previousColumnDiff = newColumnDiff;
                }

                return bestColumns;

            } else { // otherwise keep the given number of columns
                return initialSpanCount;
            }
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        int spanCount = computeSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @SuppressWarnings("deprecation")
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires only once. removeOnGlobalLayoutListener exists
            // only from API 16 (JELLY_BEAN).
            final View v = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
