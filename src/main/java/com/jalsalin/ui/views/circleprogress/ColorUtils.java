/*
 * Blends two colors channel by channel into a fully opaque color, where ratio weights the first
 * color.
 */
package com.jalsalin.ui.views.circleprogress;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public class ColorUtils {
    public static int getRGBGradient(@ColorInt int c1, @ColorInt int c2, float ratio) {
        int [] rgb = {interpolate(Color.red(c1),Color.red(c2),ratio),
                interpolate(Color.green(c1),Color.green(c2),ratio),
                interpolate(Color.blue(c1),Color.blue(c2),ratio)};
        return Color.argb(255, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * A proportion of 1 returns a and 0 returns b; for example, a=200, b=100 and proportion 0.25
     * give round(50 + 75) = 125.
     */
    private static int interpolate(float a, float b, float proportion) {
        return Math.round((a * proportion) + b * (1 - proportion));
    }
}
