package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.util.TypedValue;

/** App-wide facts the screens read once: the theme color and the app's title. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's primary color, or -1 when the theme sets none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    public static String getAppTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
