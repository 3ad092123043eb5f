/*
 * Opens the track info from a row's context menu, group 6, and checks the texts built for local
 * files, a live stream with its server figures, a stream whose server is down, and a fetch
 * cancelled partway through. A freshly closed local port gives an address that refuses
 * connections, and an open socket that is never accepted gives a server that never answers.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

public class TrackInfoTest extends ScreenFixture {

	private static final String NEWLINE = System.getProperty("line.separator");

	private void showInfo(int row) {
		choose(row, 6);
		host.await(() -> screen.showingTrackInfo);
	}

	@Test
	public void aStreamShowsItsLiveFiguresAndSong() throws Exception {
		// Opening the stream and reading from it makes this test a listener, so the figures count
		// at least one while the info is fetched.
		try (InputStream listener = new URL(Host.SERVER).openStream()) {
			listener.read(new byte[64]);
			showInfo(3);
		}
		assertEquals("Live Radio" + NEWLINE + NEWLINE + "Steady Tone, 500 Hz", screen.trackInfoTitle);
		// One listener is this test's own; another test's may not have gone yet.
		assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.matches(
				"(?s)Online" + NEWLINE + "Listeners now: [1-9]\\d* \\([1-9]\\d* unique\\).*"));
		// 32 is the server's fixed maximum, and 64 kbps is its file's byte rate times 8 over 1000.
		assertTrue(screen.trackInfoShoutcast.contains("Maximum listeners: 32" + NEWLINE + "Bitrate: 64 kbps"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.trackInfoTitle, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The server's live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void filesShowTheirOwnTags() {
		showInfo(0);
		assertEquals("Morning Tone" + NEWLINE + NEWLINE + "Morning Tone / Salimbahanan / Tones / 2026", screen.trackInfoTitle);
		// Cancelling clears showingTrackInfo, so the next showInfo waits for the new dialog
		// instead of passing at once on the old flag.
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertFalse(screen.showingTrackInfo);
		showInfo(2);
		assertEquals("Remote Tone" + NEWLINE + NEWLINE + "Remote Tone / Stand-in Server / Remote Tones / 2026", screen.trackInfoTitle);
	}

	@Test
	public void aStreamWhoseServerIsDownShowsTheItemsOwnText() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// With the server unreachable, the title is the item's title alone, the figures stay empty
		// and the description is the item's own.
		playlist().items.set(3, stream("http://localhost:" + closedPort + "/", "Silent Radio"));
		showInfo(3);
		assertEquals("Silent Radio", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
		assertEquals("Off the air", screen.trackInfoDescription);
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		// The socket stays bound but is never accepted, so the metadata request gets no answer and
		// the task is still running when the dialog is cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			playlist().items.set(3, stream("http://localhost:" + silent.getLocalPort() + "/", "Slow Radio"));
			choose(3, 6);
			MetadataTask task = screen.metadataTask;
			ShadowDialog.getLatestDialog().cancel();
			host.run();
			assertTrue(task.isCancelled());
			// Cancelling must also drop the screen's reference to the task and clear the showing
			// flag.
			assertNull(screen.metadataTask);
			assertFalse(screen.showingTrackInfo);
		}
	}

	private static AudioItem stream(String uri, String title) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		builder.description = "Off the air";
		builder.type = AudioItem.Type.STREAM;
		return builder.build();
	}
}
