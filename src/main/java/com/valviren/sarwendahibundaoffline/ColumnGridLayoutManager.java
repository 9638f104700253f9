package com.valviren.sarwendahibundaoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that computes the number of spans based on
 * a column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive. It is reset to empty
     * on detach, and computeSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Holds the requested span count, the last value given to setSpanCount. Computed counts go to
     * super.setSpanCount, so each recompute starts from the request, not from the previous result.
     */
    protected int spanCount;

    /**
     * Recomputes the span count once the view has been laid out.
     */
    protected final class GlobalLayoutWaiter
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutWaiter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed before the span count changes, so it runs once per wait.
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // force a recompute of the span count once we know the view width
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Constructs a grid layout manager
     * @param context context
     * @param spanCount The initial number of columns, which will be computed for
     *                  effective span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * @param spanCount The requested span count, used as a basis for the computation.
     * @return The span count to use
     */
     protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Width is 0 before the first layout. The requested count is kept until the listener
        // recomputes it.
        if (recyclerView.getWidth() == 0) {
            // we need to wait for global layout since the view has no width yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutWaiter(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            final int width = recyclerView.getWidth();
            // The target column width is the screen width divided by the requested spans. Example:
            // screen 800 and spanCount 2 give a target of 400. With a width of 1600, spans 2, 3, 4
            // and 5 give widths 800, 533, 400 and 320. The difference is 0 at 4 and then grows, so
            // the loop stops and returns 4.
            final int targetWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int currentSpans = spanCount;
            int closest = Integer.MAX_VALUE;
            int previousClosest = closest;
            int increments = 0;
            // check just a few span counts
            while (increments < 9) {
                int spans = spanCount + increments;
                int spanWidth = width/spans;
                int difference = Math.abs(spanWidth - targetWidth);
                if (difference < closest) {
                    closest = difference;
                    currentSpans = spans;
                } else if (difference > previousClosest) {
                    // we're moving farther away, just bail
                    break;
                }
                previousClosest = difference;
                increments++;
            }
            return currentSpans;
        } else {
            // other devices keep the requested span count
            return spanCount;
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
