// Stand-in for Google Mobile Ads (not available here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    private static final int MIN_ADAPTIVE_HEIGHT_DP = 50;
    private static final int MAX_ADAPTIVE_HEIGHT_DP = 90;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Height is 15% of the display height in dp, clamped to 50..90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = Math.round(metrics.heightPixels / metrics.density * 0.15f);
        height = Math.max(MIN_ADAPTIVE_HEIGHT_DP, Math.min(MAX_ADAPTIVE_HEIGHT_DP, height));
        return new AdSize(width, height);
    }
}
