/*
 * Helpers that read values from the theme of a given Context. Attributes are resolved against that
 * context's own theme, so to read another theme's values, pass a themed context such as one from
 * getThemedContext.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes: the style an attribute names, and the colours of a theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource id that the attribute holds in the context's theme, 0 when the theme
     * does not set it
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value. resourceId
        // stays 0 when the attribute holds a plain value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** @return the context with the theme applied over its own */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return the theme's primary text colour, black when it has none */
    public static int getTextColor(Context context) {
        // textColorPrimary is usually a colour state list, and for one of those
        // TypedArray.getColor returns its default colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** @return the theme's primary colour, black when it has none */
    public static int getPrimaryColor(Context context) {
        return getColor(context, R.attr.colorPrimary, Color.BLACK);
    }

    /** @return the theme's accent colour, defaultColor when it has none */
    public static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The attribute array has one element, so the colour sits at index 0.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {attr});
        try {
            return styledAttributes.getColor(0, defaultColor);
        } finally {
            // A TypedArray must be recycled after use, and the finally block does so even when
            // getColor throws.
            styledAttributes.recycle();
        }
    }
}
