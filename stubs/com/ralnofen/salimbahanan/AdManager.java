package com.ralnofen.salimbahanan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the advertising service, which is not rebuilt here: it loads no ads and leaves
 * the ad area empty and hidden.
 */
final class AdManager {

	private AdManager() {
	}

	static void reset() {
	}

	static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}
}
