package com.brisalio.util;

import android.content.Context;

/**
 * Screen measurements.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * Converts density-independent pixels to whole pixels for the screen of the given context,
     * rounded to the nearest pixel. Example: 4 dp at density 2.0 gives 8.
     */
    public static int pxFromDp(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
