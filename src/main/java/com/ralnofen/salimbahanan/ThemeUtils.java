/*
 * Helpers that resolve theme attributes to resource ids or colours; the colour getters share
 * getColor, which reads one attribute through a TypedArray.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the current theme and from overlay themes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points to, or 0 when it points to none.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true flag follows references through the theme to the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	static Resources.Theme obtainTheme(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first leaves the context's own theme untouched, and force true lets the style
		// override values already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	static int getTextColor(Resources.Theme theme) {
		// The default -1 is 0xFFFFFFFF, opaque white, used when the attribute is missing.
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			// The array is recycled on every path, after the colour is read.
			a.recycle();
		}
	}
}
