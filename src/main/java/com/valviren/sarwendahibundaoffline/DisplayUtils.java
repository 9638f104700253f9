package com.valviren.sarwendahibundaoffline;

import android.content.Context;

public final class DisplayUtils {
    /**
     * The smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DisplayUtils() {
    }

    public static boolean isTablet(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * @return the screen's width in pixels
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
