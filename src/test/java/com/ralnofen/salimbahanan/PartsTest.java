/*
 * Robolectric tests of the custom view and the fragment. An AspectRatioImageView is built from
 * attributes and measured under given specs, and the preferences fragment is attached to a bare
 * activity.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The parts the app offers its layouts and screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	private final Activity activity = Robolectric.setupActivity(AppCompatActivity.class);

	private AspectRatioImageView inflate(String adjust, String ancestor, String widthRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.ancestor, ancestor)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		// A 100 by 50 drawable gives a 2:1 aspect, which every expected size below keeps.
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void anAspectRatioImageViewFitsItsDrawableIntoTheLimitsItIsToldToAdjust() {
		AspectRatioImageView both = inflate("width|height", "@id/recycler", "1.0");
		both.measure(exactly(300), exactly(300));
		// Fitting 2:1 into 300 by 300 keeps the width and halves it for the height, giving 300 by
		// 150.
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		AspectRatioImageView width = inflate("width", "@id/recycler", "1.0");
		width.measure(exactly(200), exactly(300));
		// With only the width adjusted, a width of 200 gives a height of 100.
		assertEquals(200, width.getMeasuredWidth());
		assertEquals(100, width.getMeasuredHeight());
		// In a vertical scroll the height is unlimited.
		both.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, both.getMeasuredHeight());
		AspectRatioImageView height = inflate("height", "@id/recycler", "1.0");
		height.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With only the height adjusted and the height unlimited, the width comes out at 100.
		assertEquals(100, height.getMeasuredWidth());
	}

	@Test
	public void anAncestorsSizeTimesTheRatioTightensTheLimit() {
		AspectRatioImageView view = inflate("width|height", "@id/recycler", "0.5");
		FrameLayout ancestor = new FrameLayout(activity);
		// The ancestor's id matches the @id/recycler attribute, so its 400 size times 0.5 caps
		// both sides at 200, giving 200 by 100.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// Without such an ancestor up to the window, the view's own limits stay.
		ancestor.setId(View.NO_ID);
		// Once attached to the activity, the lookup can climb to the window and finds no matching
		// id.
		activity.setContentView(ancestor);
		view.measure(exactly(300), exactly(300));
		assertEquals(300, view.getMeasuredWidth());
	}

	@Test
	public void thePreferencesFragmentShowsABlankScreen() {
		AppCompatActivity host = (AppCompatActivity) activity;
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow attaches the fragment at once, so its list view exists before the asserts.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(fragment.getListView());
		// No preference screen is set, so the list stays empty.
		assertNull(fragment.getPreferenceScreen());
	}
}
