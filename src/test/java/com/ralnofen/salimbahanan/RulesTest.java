/*
 * Runs the app's model classes under Robolectric without opening the screen: playlist stepping
 * under each repeat and shuffle mode, track identity, the Shoutcast figures body, time text, the
 * playlist file round trip, and the cache map's states, events and parcel copy. Each test builds
 * its own items and playlists through the two helpers below. The only thing tests share is the
 * application context, whose private files the playlist test writes.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the jobs rest on: stepping through a playlist, telling tracks apart, reading a
 * stream server's figures, the playlist and cache files, and the cache's items.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The Robolectric application, used here only to open private files for the playlist file
	 * test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Only uri, title and type are set; every other field keeps the builder's default.
	 */
	private static AudioItem item(String uri, String title, AudioItem.Type type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		builder.type = type;
		return builder.build();
	}

	/**
	 * For example, size 3 gives the assets t0.wav to t2.wav titled Track 0 to Track 2, and size 0
	 * gives an empty playlist.
	 */
	private static Playlist playlist(int size) {
		Playlist playlist = new Playlist();
		playlist.id = "list";
		for (int i = 0; i < size; i++) {
			playlist.items.add(item("t" + i + ".wav", "Track " + i, AudioItem.Type.ASSET));
		}
		return playlist;
	}

	@Test
	public void aManualStepWrapsAndAnAutomaticOneObeysRepeat() {
		Playlist playlist = playlist(3);
		// With three tracks, index 2 and no repeat mode set yet, a manual next wraps to 0 and
		// previous wraps back to 2. An automatic next from the last track gives -1 and leaves the
		// index at 2.
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, playlist.previous());
		assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK keeps an automatic step on 2, while a manual step still moves on and wraps to
		// 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
		// ALL_TRACKS lets an automatic step from the last track wrap to 0 too.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		// An empty playlist answers -1 even to a manual step.
		assertEquals(-1, playlist(0).next(Playlist.AdvanceMode.MANUAL));
	}

	@Test
	public void shuffleStepsThroughAFreshOrderOfEveryTrack() {
		// The mode is set before shuffle() runs, and the order is then checked as a set against 0
		// to 4, so any permutation passes but a missing index fails.
		Playlist playlist = playlist(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Copied, so whatever the later steps do to shuffleOrder, the expected sequence stays
		// fixed.
		List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));
		// Starting at the first shuffled index, each automatic step must give the next index in
		// the order. After the fifth track it gives -1, because no repeat mode is set.
		playlist.setCurrentIndex(order.get(0));
		for (int i = 1; i < 5; i++) {
			assertEquals((int) order.get(i), playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		}
		assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void tracksAreTheSameByTypeAndAddressWhateverTheirCaseOrTitle() {
		// Sameness ignores the title, letter case, a leading space and a trailing slash in the
		// address, but not the type, and a null second item is not the same.
		assertTrue(AudioItem.isSameItem(item("http://h/Song.MP3/", "A", AudioItem.Type.URL),
				item(" http://h/song.mp3", "B", AudioItem.Type.URL)));
		assertFalse(AudioItem.isSameItem(item("http://h/", "A", AudioItem.Type.URL), item("http://h/", "A", AudioItem.Type.STREAM)));
		assertFalse(AudioItem.isSameItem(item("a", "A", AudioItem.Type.URL), null));
		// Of these two items at the same address, only the URL one is downloadable; the STREAM one
		// is not.
		assertFalse(item("http://h/a", "A", AudioItem.Type.STREAM).isDownloadable());
		assertTrue(item("http://h/a", "A", AudioItem.Type.URL).isDownloadable());
	}

	@Test
	public void aSevenHtmlBodyGivesTheFiguresAndASongTitleWithCommas() {
		// The fields are current, status, peak, maximum, unique, bitrate and song. The song takes
		// everything after the sixth comma, so its own comma survives. The status 1 is not
		// asserted.
		ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>3,1,7,32,5,128,Artist, Song</body></html>");
		assertEquals(3, metadata.currentListeners);
		assertEquals(7, metadata.peakListeners);
		assertEquals(32, metadata.maxListeners);
		assertEquals(5, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist, Song", metadata.getSongTitle());
		// Both a body without figures and one whose first field is not a number give the shared
		// empty instance, checked by identity.
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html>Server busy</html>"));
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("a,1,7,32,5,128,Song"));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursWhenThereAreAny() {
		// A negative time shows as 0:00. 65999 ms truncates to 65 s, shown as 1:05. 3661000 ms is
		// 1 h 1 min 1 s, so the hours field appears.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:01:01", TimeFormatter.format(3661000));
	}

	@Test
	public void aSavedPlaylistLoadsBackAndAnythingElseDoesNot() throws Exception {
		// Two tracks with ALL_TRACKS and a shuffled order, so the reload can show that items,
		// order and repeat mode all survive.
		Playlist playlist = playlist(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file, so the later load reads this
		// write.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", 0))) {
			new Playlist.FileHandler(playlist).write(out);
		}
		// The file is read with load, and the Playlist constructor then builds from the handler;
		// state is asserted only after both steps.
		Playlist.FileHandler file = new Playlist.FileHandler();
		file.load(context, "list.json");
		Playlist loaded = new Playlist(file, context);
		assertEquals(Playlist.FileHandler.State.DONE, file.state);
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// Text that is not a playlist makes load finish without throwing, with state ERROR.
		try (FileOutputStream out = context.openFileOutput("list.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		file = new Playlist.FileHandler();
		file.load(context, "list.json");
		assertEquals(Playlist.FileHandler.State.ERROR, file.state);
		// A missing file makes load throw FileNotFoundException; the AssertionError is reached
		// only if load returns normally.
		try {
			new Playlist.FileHandler().load(context, "none.json");
			throw new AssertionError("loaded a missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void aCacheSetterAddsItsKeyAndTellsOnlyOfRealChanges() {
		AudioCacheMap cache = new AudioCacheMap();
		List<String> changes = new ArrayList<>();
		// Records key=state for each notification, so the list shows exactly which calls reported
		// a change.
		cache.setListener((key, state) -> changes.add(key + "=" + state));
		assertFalse(cache.hasItem("http://h/a.wav"));
		// The first setState adds the key and notifies once. Setting the same state again and
		// marking the item downloaded notify nothing, so only one entry is expected.
		cache.setState("http://h/a.wav", CacheItem.CacheState.QUEUED);
		cache.setState("http://h/a.wav", CacheItem.CacheState.QUEUED);
		cache.setDownloaded("http://h/a.wav", true);
		assertEquals(Arrays.asList("http://h/a.wav=QUEUED"), changes);
		// After setDownloaded(true) the key counts as cached, while its state stays QUEUED; the
		// parcel copy checks both.
		assertTrue(cache.isCached("http://h/a.wav"));
		// Two addresses with the same file name in different folders must give different paths.
		assertNotEquals(cache.generatePath("http://h/x/a.wav"), cache.generatePath("http://h/y/a.wav"));
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		// The parcel must be rewound to 0 before reading; otherwise createFromParcel starts after
		// the data just written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isCached("http://h/a.wav"));
		assertEquals(CacheItem.CacheState.QUEUED, copy.getState("http://h/a.wav"));
	}
}
