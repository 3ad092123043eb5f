/*
 * A base activity whose onCreate lets the subclass set its layout. When the subclass enables a
 * toolbar and the layout holds one, it becomes the action bar, with an up arrow if
 * isParentReachable says so. onPostCreate then resolves the primary colour and the toolbar theme's
 * text colour for onToolbarSwatchReady. ParentReachability decides from getParentClassNamesArray
 * whether there is another screen to go back to.
 */
package com.ralnofen.salimbahanan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the subclass's content, sets the toolbar up and hands its
 * colours to the subclass once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Stays null when the toolbar is disabled or absent, and then no colours are handed over.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes first, because the toolbar is looked up in the layout set here.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * The colours are handed over once the subclass's onCreate has built all its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute resolves to nothing, and the text colour is then
			// passed as -1.
			int textColor = toolbarTheme != 0
					? ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme)) : -1;
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ignores the inflater and hasOwnItems and returns the platform's own answer.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

	/**
	 * A parent screen exists when the screen's parent class names name a class other than its
	 * own.
	 */
	static class ParentReachability {

		/**
		 * navigationStyle is not read. For example, parents of {"", own class name} give false,
		 * while any other non-empty name gives true.
		 */
		boolean isReachable(Activity activity, String navigationStyle) {
			if (activity instanceof AndromoActivity) {
				String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
				if (parents != null) {
					for (String parent : parents) {
						if (parent != null && parent.length() > 0
								&& !parent.equals(activity.getClass().getName())) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
