/*
 * Static view helpers: one reads the theme's action bar height in pixels, and two derive a colour
 * from a packed ARGB int, by darkening it or by replacing its alpha.
 */
package net.pelmera.usearch.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class UIUtils {

    public static final String TAG = "UIUtils";

    /** Category colours are darkened by this factor to serve as backgrounds behind white text. */
    private static final float CATEGORY_BG_COLOR_SCALE_FACTOR = 0.75f;

    public static int calculateActionBarSize(Context context) {
        // The attribute array must be recycled after reading. A theme without actionBarSize gives
        // the default of 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return size;
    }

    public static int scaleCategoryColorToDefaultBG(int color) {
        // Alpha is kept, and each colour channel is scaled and rounded, so red 200 becomes 150.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * CATEGORY_BG_COLOR_SCALE_FACTOR),
                Math.round(Color.green(color) * CATEGORY_BG_COLOR_SCALE_FACTOR),
                Math.round(Color.blue(color) * CATEGORY_BG_COLOR_SCALE_FACTOR));
    }

    /** @param alpha 0 (transparent) to 255 (opaque) */
    public static int setColorAlpha(int color, float alpha) {
        // The alpha is rounded and then clamped to 0..255, so 300.4 gives 255 and -2 gives 0.
        int a = Math.min(Math.max(Math.round(alpha), 0), 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
