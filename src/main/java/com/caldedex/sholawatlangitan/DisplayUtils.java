package com.caldedex.sholawatlangitan;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the display. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True from the large screen-size class up. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
