/*
 * Runnable as a program: main runs the one test through JUnitCore, prints each failure's trace and
 * exits with 0 only on success. The test builds a Host before the activity, waits for the track
 * list to fill, prints the texts shown and draws the window into a PNG.
 */
package com.ralnofen.salimbahanan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does, in Robolectric as the host: creates the application,
 * opens the launcher screen, prints what the screen shows and saves a screenshot of it.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Relative to the working directory; the folder must exist, or opening the file throws.
	 */
	static final String SCREENSHOT = "target/screen.png";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Built first, so the services are bound and the media known when setup runs the screen's
		// lifecycle.
		Host host = new Host();
		Audio208311 screen = Robolectric.buildActivity(Audio208311.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Waits for an adapter with items and laid-out rows; await fails after 20 seconds.
		host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		System.out.println("Tracks:");
		// Only rows laid out on screen are printed, not every item.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Controls: " + text(root, R.id.track_title)
				+ "  " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
		// The decor view's laid-out size; a full 360x640 dp window at xhdpi's 2 pixels per dp
		// gives 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + SCREENSHOT);
	}

	private static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		// A missing view gives an empty string rather than an error.
		return view != null ? String.valueOf(view.getText()) : "";
	}
}
