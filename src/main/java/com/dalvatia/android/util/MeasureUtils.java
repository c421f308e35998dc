/*
 * Converts dp to pixels using the system display density.
 */
package com.dalvatia.android.util;

import android.content.res.Resources;

public class MeasureUtils {
    /**
     * The scale is densityDpi / 160, rounded to the nearest pixel. For example, 2 dp at 480 dpi
     * gives 2 × 3 = 6 px.
     */
    public static int dpToPixel(float dp) {
        return Math.round(
                dp * (
                        Resources.getSystem().getDisplayMetrics().densityDpi / 160f
                )
        );
    }
}
