/*
 * Opens the launcher activity through Robolectric before each test and waits, via Host, until more
 * than five rows show, the audio service has a playlist and the cache service is set. The host is
 * stopped after each test. Each action helper performs a click, menu choice or context choice,
 * then calls host.run() so the work it queued is done before the test's next assertion.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher screen opened as a user opens it, with the host doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenFixture {

	Host host;
	ActivityController<Audio208311> controller;
	Audio208311 screen;

	@Before
	public void openScreen() throws Exception {
		host = new Host();
		controller = Robolectric.buildActivity(Audio208311.class).setup();
		screen = controller.get();
		host.await(() -> list().getChildCount() > 5 && audio().getPlaylist() != null
				&& screen.audioCacheService != null);
	}

	@After
	public void closeScreen() {
		host.stopAll();
	}

	/**
	 * Meaningful only after openScreen has waited for the service's playlist.
	 */
	AudioService audio() {
		return host.service(AudioService.class);
	}

	/**
	 * How many broadcasts of the action the app has sent so far.
	 */
	long broadcasts(String action) {
		return shadowOf(host.app).getBroadcastIntents().stream()
				.filter(intent -> action.equals(intent.getAction())).count();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	Playlist playlist() {
		// The adapter's own playlist, so replacing an item here changes what a tap on that row
		// plays.
		return ((AudioListAdapter) list().getAdapter()).playlist;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	void tapRow(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/**
	 * The item of a row's context menu, as a long press builds it.
	 */
	MenuItem contextItem(int position, int group) {
		// Returns the first item in the group, or null if the row builds none. The tests use group
		// 4 to share and group 6 for track info.
		View row = list().findViewHolderForAdapterPosition(position).itemView;
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void choose(int position, int group) {
		MenuItem item = contextItem(position, group);
		// Fails with the group and row in the message instead of a null pointer inside
		// onContextItemSelected.
		assertNotNull("context item " + group + " on row " + position, item);
		screen.onContextItemSelected(item);
		host.run();
	}
}
