package com.bellatix.kink2de.devapp;

import android.content.Context;
import android.content.res.Resources;

/**
 * Display helpers for the adaptive grid.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether grids adapt their column count; a resource, so a qualifier can turn it off.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width in pixels that the minimum span count is laid out for: the display's smallest
     * width, so portrait keeps the minimum and wider views get more columns.
     */
    public static int getGridWidth(Context context) {
        Resources res = context.getResources();
        return Math.round(res.getConfiguration().smallestScreenWidthDp
                * res.getDisplayMetrics().density);
    }
}
