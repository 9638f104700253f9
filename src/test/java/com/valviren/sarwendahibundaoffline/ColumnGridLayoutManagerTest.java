/*
 * Robolectric tests of how ColumnGridLayoutManager picks its span count on tablet and phone screen
 * configurations. gridAfterLayout gives a grid a fixed 1600 px width and idles the main looper, so
 * spans are read only after a real layout pass.
 */
package com.valviren.sarwendahibundaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A grid 1600 px wide asking for 2 spans, attached before its first layout.
     */
    private RecyclerView gridAfterLayout() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the layout work queued on the main looper; the span count is read only after this,
        // once the grid has a measured width.
        ShadowLooper.idleMainLooper();
        return grid;
    }

    private static int spans(final RecyclerView grid) {
        // The cast only works while ColumnGridLayoutManager is a GridLayoutManager.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void tabletSpansAreThoseNearestTheScreenWidthOverTheRequestedSpans() {
        // The target is 800 / 2 = 400 px a column, and 1600 / 4 is 400.
        final RecyclerView grid = gridAfterLayout();
        assertEquals(4, spans(grid));

        // Attached again, as on a fragment switch, it starts again from the 2 spans asked for.
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and re-adding the same grid must give 4 again, not a count scaled up from the
        // 4 already set.
        parent.removeView(grid);
        parent.addView(grid);
        ShadowLooper.idleMainLooper();
        assertEquals(4, spans(grid));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheRequestedSpans() {
        // The grid is still 1600 px wide here, so on this configuration the requested 2 spans are
        // kept whatever the grid's width.
        assertEquals(2, spans(gridAfterLayout()));
    }
}
