/*
 * Robolectric tests of the playlist manager service as the screen sees it: the first expansion and
 * save, loading a fresh saved list and expanding a stale one, refresh with menu progress, and the
 * cancel and error states. reopen rebuilds the screen between steps, and status reads the
 * manager's stored state.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PlaylistManagerTest extends ScreenFixture {

	private static final String FILE = "Audio208311_playlist.json";

	private ManagerStatus status() {
		// Reads the state the manager stored, letting tests wait for SAVED, CANCELLED_EXPANDING or
		// ERROR_EXPANDING.
		return Audio208311_PlaylistManager.readStatus(screen);
	}

	/**
	 * Leaves the screen and comes back to it, as after a restart of the app.
	 */
	private void reopen(Runnable whileAway) {
		// The save count is taken before leaving, so the wait below only passes on a save caused
		// by this teardown.
		long saves = broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistSaved);
		controller.pause().stop().destroy();
		host.await(() -> broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistSaved) > saves);
		// Runs between the save and the return, the window for editing the saved file.
		whileAway.run();
		long away = broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistSaved);
		controller = Robolectric.buildActivity(Audio208311.class).setup();
		screen = controller.get();
		// Loading and expanding both end in a save, so the list is settled once one more is sent.
		host.await(() -> list().getChildCount() > 5
				&& broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistSaved) > away);
	}

	@Test
	public void theFirstStartExpandsTheListAndSavesIt() {
		host.await(() -> status() == ManagerStatus.SAVED);
		assertTrue(screen.getFileStreamPath(FILE).exists());
		// Row 5 now holds the expanded remote track second.wav under the title Remote List.
		assertEquals(Host.SERVER + "files/second.wav", playlist().getUri(5));
		assertEquals("Remote List", playlist().getItem(5).title);
	}

	@Test
	public void aSavedListUnderADayOldIsLoadedAndAStaleOneExpandedAgain() {
		host.await(() -> status() == ManagerStatus.SAVED);
		reopen(() -> { });
		// A list that was just saved is loaded, not expanded again.
		assertEquals(1, broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistLoaded));
		reopen(() -> {
			try {
				JSONObject saved;
				try (InputStream in = host.app.openFileInput(FILE)) {
					saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				// 25 hours back is 90,000,000 ms, older than a day, so the next start expands
				// instead of loading.
				saved.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
				try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
					out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The load count stays 1 while the expand count reaches 2: the first start plus this one.
		assertEquals(1, broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistLoaded));
		assertEquals(2, broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistExpanded));
	}

	@Test
	public void refreshExpandsAgainWhileTheMenuShowsProgress() {
		host.await(() -> status() == ManagerStatus.SAVED);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view shows progress as soon as the click is handled.
		assertTrue(refresh.isActionViewExpanded());
		// The progress goes once the screen has taken the new list in.
		host.await(() -> broadcasts(Audio208311_PlaylistManager.PlaylistManagerBroadcast.playlistExpanded) == 2
				&& !refresh.isActionViewExpanded());
	}

	@Test
	public void aCancelStopsTheManager() {
		host.await(() -> status() == ManagerStatus.SAVED);
		screen.startService(new Intent(Audio208311_PlaylistManager.PlaylistManagerAction.actionCancel, null,
				screen, Audio208311_PlaylistManager.class));
		// Lets the service handle the cancel before the refresh is clicked.
		host.run();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.await(() -> status() == ManagerStatus.CANCELLED_EXPANDING);
	}

	@Test
	public void anExpansionErrorReachesTheScreen() {
		host.await(() -> status() == ManagerStatus.SAVED);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Clearing the current playlist while the expansion runs makes it fail, and the progress
		// still goes away.
		Audio208311_PlaylistManager.setCurrentPlaylist(null);
		host.await(() -> status() == ManagerStatus.ERROR_EXPANDING && !refresh.isActionViewExpanded());
	}
}
