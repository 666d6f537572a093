package com.talveno.fntmace;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme gives, or 0 when it gives none.
     */
    static int getThemeColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    /**
     * The resource id an attribute of the context's theme refers to, or 0 when it is not set.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme resource applied over it.
     */
    static Resources.Theme getThemeFromRes(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or defaultColor when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return colorOf(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // a colour state list: its default colour
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return defaultColor;
    }
}
