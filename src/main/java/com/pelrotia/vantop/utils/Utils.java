package com.pelrotia.vantop.utils;

import android.content.Context;

public class Utils {

    /**
     * Density-independent pixels to pixels, rounded: 7 dip on a density of 1.5 gives 11 px.
     */
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The same conversion as dip2px, under the name some callers use.
     */
    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }
}
