/*
 * Reads single attributes from a context's theme: colours, resource ids, a boolean and a pixel
 * size. Each read goes through a one-element TypedArray that is recycled before the method
 * returns, even when the read throws. themedContext wraps a context in another theme, so the
 * colour lookups can be made against that theme instead of the caller's.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Values of the current theme's attributes.
 */
public class ThemeUtils {
    public static int resolveColor(Context context, int attr) {
        // A one-element attribute array puts the attribute's value at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An unset attribute gives 0, transparent black, which callers cannot tell apart from
            // a theme that sets that colour.
            return values.getColor(0, 0);
        } finally {
            // Recycling returns the array for reuse; after this, no value may be read from it.
            values.recycle();
        }
    }

    /** 0 when the theme does not set attr. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** context with the theme themeRes laid over its own. */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of titles and icons in the themed context: its primary text colour. */
    public static int getContrastColor(Context themed) {
        // textColorPrimary is often a colour state list; getColor then returns its default colour.
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The themed context's secondary text colour, or fallback. */
    public static int getSecondaryColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // fallback covers a theme that leaves textColorSecondary unset, unlike resolveColor's
            // 0.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** Whether grid cells keep the width they have in a grid of R.attr.grid_width. */
    public static boolean useFixedCellWidth(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.grid_fixed_cell_width});
        try {
            // false when the theme leaves the attribute unset.
            return values.getBoolean(0, false);
        } finally {
            values.recycle();
        }
    }

    /** Width in pixels that a grid of the initial column count is designed for. */
    public static int getGridWidth(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.grid_width});
        try {
            // Converted and rounded to whole pixels: 360dp at density 2 gives 720. An unset
            // attribute gives 0.
            return values.getDimensionPixelSize(0, 0);
        } finally {
            values.recycle();
        }
    }
}
