/*
 * Looks up the app's theme and label through the package manager.
 */
package com.ralnofen.salimbahanan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed application.
 */
final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The activity's own theme, or the application's when the activity names none.
	 */
	static int getThemeId(Context context) {
		// 0 means no theme found: a context that is not an activity, an unknown component, or an
		// activity without its own theme. Each of these falls back to the application's theme.
		int themeId = 0;
		if (context instanceof Activity) {
			try {
				themeId = context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				themeId = 0;
			}
		}
		return themeId != 0 ? themeId : context.getApplicationInfo().theme;
	}

	static String getAppName(Context context, int themeId) {
		// themeId is not read; the label is always the application's.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
