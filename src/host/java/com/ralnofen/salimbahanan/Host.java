/*
 * A test harness that a test builds once, before it opens a screen. The constructor runs in a
 * fixed order: it starts the shared server, records the length and tags of every WAV asset,
 * installs the hooks the media shadows call, and binds both audio services. After that, the test
 * moves the app along with run, pass and await. These idle the main looper and hand each intent
 * the app started to the instance kept in services. mediaInfo is the one place that learns what a
 * source holds, and both the player's provider and the Retriever shadow share its map of answers.
 */
package com.ralnofen.salimbahanan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;
import shoutcast.Wav;

/**
 * Does, under Robolectric, what the Android system does for the app: binds the screen to the
 * real services, hands every started intent to a real instance of its service, delivers
 * broadcasts by running the main looper, and tells the media shadows what each source holds,
 * read from the WAV files themselves (their length, and the tags of their INFO chunk): the
 * assets at the start, any other source when the player or the metadata retriever asks for it.
 */
public final class Host {

	public static final String SERVER = "http://localhost:8000/";
	/**
	 * Shared by every Host of the run, so only the first startServer call creates it.
	 */
	private static ShoutcastServer server;
	/**
	 * Marks a source that can't be played, and the provider compares by identity, so this exact
	 * instance must be stored. Its negative preparation delay keeps the shadow from finishing
	 * preparation on its own, which leaves room for the posted error.
	 */
	private static final ShadowMediaPlayer.MediaInfo UNPLAYABLE = new ShadowMediaPlayer.MediaInfo(0, -1);
	/**
	 * The Host most recently built. The static Retriever shadow reaches the instance's map through
	 * it, so a Host must exist before a retriever is given a source.
	 */
	private static Host current;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Filled by register and mediaInfo and never emptied, so each source is read at most once.
	 * Failures are kept too, as UNPLAYABLE.
	 */
	private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
	/**
	 * The shadow of the last player created; the provider assumes that the source it is asked
	 * about belongs to this player.
	 */
	private ShadowMediaPlayer asking;
	/**
	 * Counts started intents across all services, so every onStartCommand gets a new id.
	 */
	private int startId;

	public Host() throws IOException {
		startServer();
		// Every asset lies in the one resource file, so its offset names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		for (String asset : app.getAssets().list("")) {
			if (asset.endsWith(".wav")) {
				AssetFileDescriptor fd = app.getAssets().openFd(asset);
				register(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
						read(app.getAssets().open(asset)));
				fd.close();
			}
		}
		// Set only once the assets are registered, and before the hooks that use it are installed.
		current = this;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> asking = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = mediaInfo(source);
			if (info == UNPLAYABLE) {
				// Like a device's, the player takes the source and fails while it prepares.
				ShadowMediaPlayer player = asking;
				new Handler(Looper.getMainLooper()).post(() -> {
					// The app may reset or release the player before the looper gets here, so the
					// error is sent only while it still prepares.
					if (player.getState() == ShadowMediaPlayer.State.PREPARING) {
						player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
					}
				});
			}
			return info;
		});
		bind(AudioService.class);
		bind(AudioCacheService.class);
	}

	/**
	 * Starts the stand-in stream server once for the whole run, unless one is already up.
	 */
	public static synchronized void startServer() throws IOException {
		// Synchronized with a null check, so any number of Hosts start one server per JVM.
		if (server == null) {
			server = new ShoutcastServer(new File("stubs/www"));
			try {
				server.start(8000);
			} catch (java.net.BindException e) {
				// The field stays set, so later calls don't try again and whatever holds port 8000
				// is used as is.
				System.out.println("A server already answers on port 8000");
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream source = in) {
			return source.readAllBytes();
		}
	}

	/**
	 * What a source holds, read from the source itself the first time it is asked for, as a
	 * device reads it: a file from its path, an address by asking it once. An answer without end
	 * is a live stream; no answer, an error status or what is not a WAV can't be played.
	 */
	private synchronized ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		// Registered assets and earlier answers skip all the reading below.
		if (!media.containsKey(source)) {
			// DataSource keeps its string in a private field, read here by reflection. It is a
			// path, an address, or the "apk@" key built for an asset descriptor.
			String name = ReflectionHelpers.getField(source, "dataSource");
			try {
				if (name.startsWith("http://") || name.startsWith("https://")) {
					HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
					// Five seconds each for connecting and reading, so a silent server fails the
					// source instead of holding up the test.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					try {
						// A status other than 200 is thrown and caught below, so the source is
						// stored as UNPLAYABLE.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException(name + " answers " + connection.getResponseCode());
						} else if (connection.getContentLengthLong() < 0) {
							// A body of unknown length counts as a live stream: one hour
							// (3,600,000 ms), no preparation delay, and no tags.
							media.put(source, new ShadowMediaPlayer.MediaInfo(3600000, 0));
						} else {
							// If the body is not a WAV, register stores nothing and the
							// putIfAbsent below marks the source unplayable.
							register(source, read(connection.getInputStream()));
						}
					} finally {
						connection.disconnect();
					}
				} else {
					// Anything else counts as a local path. An asset key that was never registered
					// ends up here, fails to open and is marked unplayable.
					register(source, Files.readAllBytes(new File(name).toPath()));
				}
			} catch (IOException e) {
				// Nothing answers.
			}
			// Fills in only when no branch stored an answer: after a caught failure, or bytes that
			// register rejected.
			media.putIfAbsent(source, UNPLAYABLE);
		}
		return media.get(source);
	}

	/**
	 * The metadata retriever, too, reads a source that it has not been told of.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class Retriever extends ShadowMediaMetadataRetriever {
		@Override
		public void setDataSource(DataSource source) {
			// The answer is not used. The call registers the source's tags with the shadow before
			// the super call, so the retriever can report them.
			current.mediaInfo(source);
			super.setDataSource(source);
		}
	}

	private void register(DataSource source, byte[] bytes) {
		Wav wav = new Wav(bytes);
		// A positive byteRate also keeps the division defined. Example: 1,764,000 data bytes at
		// 176,400 bytes per second give 10,000 ms. The 1000L keeps dataSize times 1000 in long,
		// which for a 3 MB file would overflow int.
		if (wav.dataStart >= 0 && wav.byteRate > 0) {
			media.put(source, new ShadowMediaPlayer.MediaInfo((int) (wav.dataSize * 1000L / wav.byteRate), 0));
		}
		// Tags are added even when no duration was, so a file the player refuses can still have
		// metadata.
		for (Map.Entry<String, String> tag : wav.tags.entrySet()) {
			int key = keyOf(tag.getKey());
			if (key != -1) {
				ShadowMediaMetadataRetriever.addMetadata(source, key, tag.getValue());
			}
		}
	}

	/**
	 * Maps a RIFF INFO id to the retriever's key. Any other id gives -1, and that tag is dropped.
	 */
	private static int keyOf(String infoId) {
		switch (infoId) {
		case "INAM": return MediaMetadataRetriever.METADATA_KEY_TITLE;
		case "IART": return MediaMetadataRetriever.METADATA_KEY_ARTIST;
		case "IPRD": return MediaMetadataRetriever.METADATA_KEY_ALBUM;
		case "ICRD": return MediaMetadataRetriever.METADATA_KEY_YEAR;
		default: return -1;
		}
	}

	/**
	 * The one running instance of a service, created on first use as the system would.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// setupService creates the service and runs its onCreate. The instance is kept until
			// restart or stopAll removes it.
			service = Robolectric.setupService(type);
			services.put(type, service);
		}
		return (T) service;
	}

	/**
	 * Each service answers the intents that the app binds it with.
	 */
	private void bind(Class<? extends Service> type) {
		// One onBind call with a plain intent gives the binder, which is then registered for each
		// action intent, so the app's bindService with any of them receives it.
		IBinder binder = service(type).onBind(new Intent(app, type));
		// AudioService answers its start and play actions; every other type gets the cache's start
		// action.
		for (String action : type == AudioService.class
				? new String[] { AudioService.ACTION_START, AudioService.ACTION_PLAY }
				: new String[] { "com.ralnofen.salimbahanan.AudioCache.action.START" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
					new ComponentName(app, type), binder);
		}
	}

	/**
	 * The system ends a service whose last client has gone; the next bind creates a new one.
	 */
	public void restart(Class<? extends Service> type) {
		// Removed first, so that bind's call to service creates a new instance instead of reusing
		// the destroyed one.
		Service service = services.remove(type);
		if (service != null) {
			service.onDestroy();
		}
		bind(type);
	}

	/**
	 * Ends every service, as the system does when the app goes.
	 */
	public void stopAll() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		// The next service call then creates a fresh instance; the bindings made earlier are not
		// redone here.
		services.clear();
	}

	/**
	 * Delivers what is due on the main thread and hands each started intent to its service,
	 * until nothing more is started.
	 */
	public void run() {
		// Repeats while a pass handed out any intent, because a service handling one may post work
		// or start another.
		for (boolean started = true; started; ) {
			// idle runs only what is due now; the clock does not move.
			shadowOf(Looper.getMainLooper()).idle();
			started = false;
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
					intent = shadowOf(app).getNextStartedService()) {
				try {
					// Each started intent must name its component. Its class name picks the
					// instance, created on demand, and the flags are always 0.
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				started = true;
			}
		}
	}

	/**
	 * Lets the clock run on, as time passes while a track plays.
	 */
	public void pass(long millis) {
		// Runs before the clock moves so queued work starts at the current time, and again after
		// so intents started by the delayed tasks are handed out.
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	/**
	 * Runs the app until the condition holds, as the services' own threads finish their work.
	 */
	public void await(BooleanSupplier condition) {
		// A 20-second wall-clock limit, because the services' worker threads take real time that
		// the paused looper clock doesn't measure.
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked only after each run, and the 10 ms sleep gives those threads
		// time between checks.
		for (run(); !condition.getAsBoolean(); run()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app did not get there in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
