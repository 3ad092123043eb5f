/*
 * Drives the main screen as a user would, through the fixture's helpers, then checks the views,
 * the audio service, saved preferences and sent broadcasts. The shipped list is used as it comes:
 * row 0 is Morning Tone, about two seconds long, rows 1 and 2 are Evening Tone and Remote Tone,
 * and row 3 is a stream that some tests replace. Track ends and the blinking time are reached with
 * host.pass, so each test sets how far the clock moves.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class ScreenTest extends ScreenFixture {

	@Test
	public void startShowsTitleAndTracks() {
		assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		// Six rows come from the shipped list. The ad area stays hidden, and the launcher shows no
		// up arrow.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Morning Tone", ((android.widget.TextView) list().getChildAt(0).findViewById(R.id.item_title)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void tappingARowPlaysItAndFillsTheControls() {
		tapRow(0);
		assertEquals(AudioService.State.Playing, audio().getState());
		assertEquals("Morning Tone", text(R.id.track_title));
		// The total time appears once playback starts; 0:02 is row 0's length.
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", ((android.widget.TextView) list().getChildAt(0).findViewById(R.id.item_state)).getText().toString());
	}

	@Test
	public void aTrackWhoseAddressAnswersNothingFailsAfterTheRetries() throws Exception {
		AudioItem.Builder silent = new AudioItem.Builder();
		// Port 0 takes a free port, and closing it at once leaves an address that refuses
		// connections, so preparing the stream fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			silent.uri = "http://localhost:" + socket.getLocalPort() + "/";
		}
		silent.title = "Silent Radio";
		silent.type = AudioItem.Type.STREAM;
		playlist().items.set(3, silent.build());
		tapRow(3);
		assertEquals("Unable to play Silent Radio", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, audio().getState());
		// Four Preparing broadcasts are the first try plus the retries before the service stops,
		// so this count tracks the retry limit.
		assertEquals(4, shadowOf(host.app).getBroadcastIntents().stream()
				.filter(intent -> "Preparing".equals(intent.getStringExtra(AudioService.EXTRA_STATE))).count());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, audio().getState());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the time blinks on a 500 ms rhythm, so two reads half a second apart must
		// differ, whichever state comes first.
		host.pass(500);
		int first = time.getVisibility();
		host.pass(500);
		assertNotEquals(first, time.getVisibility());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, audio().getState());
		// Resuming must leave the time steadily visible, not caught mid-blink.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromTheButtonAndFromTheMenu() {
		tapRow(0);
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, audio().getState());
		// Stopping clears the title line.
		assertEquals("", text(R.id.track_title));
		tapRow(1);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, audio().getState());
	}

	@Test
	public void nextAndPreviousWhilePlayingAndWhileNot() {
		// With nothing playing, next and prev only move the index: next lands on 0, and prev from
		// there wraps to 5, the last of six.
		click(R.id.next);
		assertEquals(0, playlist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(5, playlist().getCurrentIndex());
		tapRow(1);
		// While playing, next from row 1 moves the service's own playlist to 2 and plays Remote
		// Tone; prev goes back to Evening Tone.
		click(R.id.next);
		assertEquals(2, audio().getPlaylist().getCurrentIndex());
		assertEquals("Remote Tone", audio().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Evening Tone", audio().getNowPlayingText());
	}

	@Test
	public void theServiceMovesOnAtTheEndOfATrackAndStopsAtTheEndOfTheList() {
		tapRow(0);
		// 2100 ms is past the end of the two-second track, so the service moves on to row 1 and
		// keeps playing. From row 5, the last row, the same wait stops it because repeat is off.
		host.pass(2100);
		assertEquals(1, audio().getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, audio().getState());
		tapRow(5);
		host.pass(2100);
		assertEquals(AudioService.State.Stopped, audio().getState());
	}

	@Test
	public void draggingTheSeekBarSeeksAndPlayingMovesIt() {
		tapRow(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, so a seek to 500 ms is
		// expected.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		host.run();
		assertEquals(500, audio().getCurrentPosition());
		// A second of playback must move the bar past 1000 and show 0:01.
		host.pass(1000);
		assertTrue(seekBar.getProgress() > 1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleFromTheButtonAndTheMenuIsRemembered() {
		// The indicator toggles shuffle, saves the mode under PLAYLIST_MODE and builds an order
		// covering all six tracks.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(6, playlist().shuffleOrder.size());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_on);
		// A fresh activity built after destroying this one must read the saved mode back and check
		// the shuffle-on menu item.
		controller.pause().stop().destroy();
		Audio208311 again = org.robolectric.Robolectric.buildActivity(Audio208311.class).setup().get();
		host.run();
		Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
		again.onPrepareOptionsMenu(toolbar.getMenu());
		assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void repeatCyclesIsRememberedAndObeyed() {
		// Clicks cycle the repeat mode through ONE_TRACK, ALL_TRACKS and OFF, saving each under
		// REPEAT_MODE.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		tapRow(0);
		// Under ONE_TRACK, the end of row 0 replays row 0.
		host.pass(2100);
		assertEquals(0, audio().getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, audio().getState());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		tapRow(5);
		// Under ALL_TRACKS, the end of the last row wraps to row 0.
		host.pass(2100);
		assertEquals(0, audio().getPlaylist().getCurrentIndex());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
	}

	@Test
	public void sharingATrackAndWhatIsPlaying() {
		// Sharing a row names only its title, while sharing the playing remote file adds its
		// address after the title.
		choose(1, 4);
		assertEquals("Listening to Evening Tone", sharedText());
		tapRow(2);
		menu(R.id.share);
		assertEquals("Listening to Remote Tone " + Host.SERVER + "files/remote.wav", sharedText());
	}

	@Test
	public void goToCurrentTrackAnswers() {
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRotationKeepsTheTrackInfoDialogAndTheStatus() {
		tapRow(0);
		// Waits until the info shows before rotating, so the rotation has to keep the open dialog.
		choose(0, 6);
		host.await(() -> screen.showingTrackInfo);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertTrue(screen.showingTrackInfo);
		assertTrue(screen.trackInfoTitle.startsWith("Morning Tone"));
		assertEquals("Morning Tone", text(R.id.track_title));
	}

	@Test
	public void aRotationWhileAFilesInfoIsFetchedFetchesItAgainAsTheListLoads() {
		// Rotates while the fetch is still running, before any info shows.
		screen.onContextItemSelected(contextItem(0, 6));
		controller.recreate();
		screen = controller.get();
		// The system creates and prepares the saved progress dialog again; Robolectric's activity
		// does not, so this test asks for it as the system would.
		screen.showDialog(Audio208311.DIALOG_GETTING_TRACK_INFO);
		host.await(() -> screen.showingTrackInfo);
		assertTrue(screen.trackInfoTitle.startsWith("Morning Tone"));
	}

	private Intent sharedTextIntent() {
		// Each call takes the next started activity, so it uses up one started intent.
		return shadowOf(screen).getNextStartedActivity();
	}

	private String sharedText() {
		Intent intent = sharedTextIntent();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private android.content.SharedPreferences prefs() {
		return screen.getSharedPreferences("com.ralnofen.salimbahanan.AudioActivity", Context.MODE_PRIVATE);
	}
}
