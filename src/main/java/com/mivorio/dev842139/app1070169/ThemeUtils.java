package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and theme references read from a context's theme. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour an attribute of the context's theme names. */
	static int getAttrColor(Context context, int attrRes) {
		return getColor(context, attrRes, 0);
	}

	/** The resource id an attribute of the context's theme refers to, or 0 if it is not set. */
	static int getThemeAttr(Context context, int attrRes) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attrRes, value, false)) {
			return 0;
		}
		return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : value.resourceId;
	}

	/** The context with the theme applied on top of its own. */
	static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The secondary text colour of a themed context, used for toggles that are off. */
	static int getActiveColor(Context themed, int defaultColor) {
		return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Context context, int attrRes, int defaultColor) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
			return defaultColor;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
			if (colors != null) {
				return colors.getDefaultColor();
			}
		}
		return defaultColor;
	}
}
