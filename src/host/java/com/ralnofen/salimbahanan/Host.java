package com.ralnofen.salimbahanan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;

/**
 * Does, under Robolectric, what the Android system does for the app: binds the screen to the
 * real services, hands every started intent to a real instance of its service, delivers
 * broadcasts by running the main looper, and tells the media shadows what each source holds,
 * read from the WAV files themselves (their length, and the tags of their INFO chunk).
 */
public final class Host {

	public static final String SERVER = "http://localhost:8000/";
	private static ShoutcastServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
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
		for (File file : new File("stubs/www/files").listFiles((dir, name) -> name.endsWith(".wav"))) {
			register(DataSource.toDataSource(SERVER + "files/" + file.getName()), Files.readAllBytes(file.toPath()));
		}
		media.put(DataSource.toDataSource(SERVER), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(2000, 0)));
		bind(AudioService.class);
		bind(AudioCacheService.class);
	}

	/**
	 * Starts the stand-in stream server once for the whole run, unless one is already up.
	 */
	public static synchronized void startServer() throws IOException {
		if (server == null) {
			server = new ShoutcastServer(new File("stubs/www"));
			try {
				server.start(8000);
			} catch (java.net.BindException e) {
				System.out.println("A server already answers on port 8000");
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream source = in) {
			return source.readAllBytes();
		}
	}

	private void register(DataSource source, byte[] wav) {
		int byteRate = 0;
		for (int at = 12; at + 8 <= wav.length; ) {
			String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
			int size = int32(wav, at + 4);
			if (id.equals("fmt ")) {
				byteRate = int32(wav, at + 16);
			} else if (id.equals("data") && byteRate > 0) {
				media.put(source, new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0));
			} else if (id.equals("LIST")) {
				for (int tag = at + 12; tag + 8 <= at + 8 + size; tag += 8 + ((int32(wav, tag + 4) + 1) & ~1)) {
					String value = new String(wav, tag + 8, int32(wav, tag + 4), StandardCharsets.UTF_8).replace("\0", "");
					int key = keyOf(new String(wav, tag, 4, StandardCharsets.US_ASCII));
					if (key != -1) {
						ShadowMediaMetadataRetriever.addMetadata(source, key, value);
					}
				}
			}
			at += 8 + ((size + 1) & ~1);
		}
	}

	private static int keyOf(String infoId) {
		switch (infoId) {
		case "INAM": return MediaMetadataRetriever.METADATA_KEY_TITLE;
		case "IART": return MediaMetadataRetriever.METADATA_KEY_ARTIST;
		case "IPRD": return MediaMetadataRetriever.METADATA_KEY_ALBUM;
		case "ICRD": return MediaMetadataRetriever.METADATA_KEY_YEAR;
		default: return -1;
		}
	}

	private static int int32(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	/**
	 * The one running instance of a service, created on first use as the system would.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.setupService(type);
			services.put(type, service);
		}
		return (T) service;
	}

	/**
	 * Each service answers the intents that the app binds it with.
	 */
	private void bind(Class<? extends Service> type) {
		IBinder binder = service(type).onBind(new Intent(app, type));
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
		services.clear();
	}

	/**
	 * Delivers what is due on the main thread and hands each started intent to its service,
	 * until nothing more is started.
	 */
	public void run() {
		for (boolean started = true; started; ) {
			shadowOf(Looper.getMainLooper()).idle();
			started = false;
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
					intent = shadowOf(app).getNextStartedService()) {
				try {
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
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	/**
	 * Runs the app until the condition holds, as the services' own threads finish their work.
	 */
	public void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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
