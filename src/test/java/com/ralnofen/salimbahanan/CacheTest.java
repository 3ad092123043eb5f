/*
 * Robolectric tests of the audio cache as driven from the screen's row menus: downloading, playing
 * from the cache, cancelling, refusing non-audio, deleting, rewinding, saving across restarts and
 * refusing work offline. Each test waits on the cache service through host.await.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.io.File;

public class CacheTest extends ScreenFixture {

	/**
	 * The track on row 2, as the tests that download row 2 then look it up under this URI.
	 */
	private static final String REMOTE = Host.SERVER + "files/remote.wav";

	private AudioCacheService cache() {
		return screen.audioCacheService;
	}

	private void download(int row) {
		// Picks entry 12 from the row's menu and blocks until the cache reports the row's URI as
		// cached.
		choose(row, 12);
		String uri = playlist().getUri(row);
		host.await(() -> cache().isCached(uri));
	}

	private void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the shadow reports the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void aDownloadLandsInTheCacheFolderAndPlaysFromThere() {
		download(2);
		File file = new File(cache().getFilePath(REMOTE));
		// The whole remote file must be stored, in the cache folder itself.
		assertEquals(24136, file.length());
		assertTrue(file.getParent().equals(cache().getCacheDirPath()));
		tapRow(2);
		// Playing a cached track does not stream it, and the total reads 0:03 in m:ss.
		assertFalse(audio().isStreaming());
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getState(REMOTE));
	}

	@Test
	public void downloadAndPlayStartsTheTrackOnceItIsThere() {
		choose(5, 11);
		host.await(() -> audio().isPlaying());
		assertEquals(Host.SERVER + "files/second.wav", audio().getCurrentItem().uri);
		assertFalse(audio().isStreaming());
	}

	@Test
	public void aRunningDownloadCanBeCancelled() {
		AudioItem.Builder endless = new AudioItem.Builder();
		// The bare server address, titled Endless, keeps the download running long enough to be
		// caught in DOWNLOADING and cancelled.
		endless.uri = Host.SERVER;
		endless.title = "Endless";
		endless.type = AudioItem.Type.URL;
		playlist().items.set(2, endless.build());
		choose(2, 12);
		host.await(() -> cache().getState(Host.SERVER) == CacheItem.CacheState.DOWNLOADING);
		choose(2, 13);
		host.await(() -> cache().getState(Host.SERVER) == CacheItem.CacheState.CANCELLED);
		// A cancel leaves no partial file and no cached entry.
		assertFalse(new File(cache().getFilePath(Host.SERVER)).exists());
		assertFalse(cache().isCached(Host.SERVER));
	}

	@Test
	public void aPageInsteadOfAudioIsRefused() {
		AudioItem.Builder page = new AudioItem.Builder();
		page.uri = Host.SERVER + "7.html";
		page.type = AudioItem.Type.URL;
		playlist().items.set(2, page.build());
		choose(2, 12);
		host.await(() -> cache().getState(page.uri) == CacheItem.CacheState.ERROR);
		assertFalse(new File(cache().getFilePath(page.uri)).exists());
		// The error broadcast names the refused URI, and its message mentions the text/html type
		// the server answered with.
		Intent error = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(intent -> "com.ralnofen.salimbahanan.AudioCache.broadcast.ERROR".equals(intent.getAction()))
				.findFirst().get();
		assertEquals(page.uri, error.getStringExtra("com.ralnofen.salimbahanan.extra.FILE"));
		assertTrue(error.getStringExtra("com.ralnofen.salimbahanan.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void aDownloadedFileCanBeDeleted() {
		download(2);
		File file = new File(cache().getFilePath(REMOTE));
		// Going offline first shows that deleting needs no network; the item falls back to READY.
		offline();
		choose(2, 19);
		host.await(() -> !cache().isCached(REMOTE));
		assertFalse(file.exists());
		assertEquals(CacheItem.CacheState.READY, cache().getState(REMOTE));
	}

	@Test
	public void restartRewindsThePlayingTrack() {
		tapRow(0);
		host.pass(1000);
		choose(0, 18);
		assertTrue(audio().getCurrentPosition() < 100);
		// The cache item is keyed here by the bare name morning.wav, and its progress must read 0.
		assertEquals(0, cache().getItem("morning.wav").progress);
	}

	@Test
	public void theCacheIsSavedWhenTheServiceGoesAndLoadedWhenTheScreenBindsAgain() {
		download(2);
		controller.stop();
		// Restarting the service saves the cache file, and rebinding the restarted screen loads it
		// again under the same name.
		host.restart(AudioCacheService.class);
		host.await(() -> broadcasts("com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.SAVED") > 0);
		assertTrue(screen.getFileStreamPath("Audio208311_cache.dat").exists());
		controller.restart();
		host.await(() -> cache() != null && cache().isCached(REMOTE));
		assertEquals("Audio208311_cache.dat", cache().cacheFileName);
	}

	@Test
	public void aDownloadWhileOfflineChangesNothing() {
		offline();
		choose(2, 12);
		assertFalse(cache().hasItem(REMOTE));
		// No cache item is added and no service is started.
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
