/*
 * Downloads one HTTP address to a file per intent on the IntentService worker thread, in arrival
 * order. onHandleIntent checks the extras and any existing file, then download streams the body
 * into a .part file that is renamed onto the target only when complete. currentUri and cancelled
 * are shared with onStartCommand on the main thread, which is why both are volatile. Each outcome
 * is broadcast with the address and the target path as extras.
 */
package com.ralnofen.salimbahanan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and tells of it by broadcast:
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. Its CANCEL action stops the download of
 * that address.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.ralnofen.salimbahanan.FileDownloader.action.CANCEL";
	private static final String DOWNLOADING = "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADED = "com.ralnofen.salimbahanan.FileDownloader.broadcast.DOWNLOADED";
	private static final String CANCELLED = "com.ralnofen.salimbahanan.FileDownloader.broadcast.CANCELLED";
	private static final String ERROR = "com.ralnofen.salimbahanan.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.ralnofen.salimbahanan.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ralnofen.salimbahanan.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.ralnofen.salimbahanan.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.ralnofen.salimbahanan.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.ralnofen.salimbahanan.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralnofen.salimbahanan.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ralnofen.salimbahanan.extra.ERROR_MESSAGE";

	/**
	 * The address being downloaded now, and whether a cancel for it has come.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is taken at once on the main thread; the download sees it between two reads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Only the download running now can be cancelled; a cancel for a queued or unknown
			// address is ignored, and cancelled is reset when each download starts.
			if (uri != null && uri.equals(currentUri)) {
				cancelled = true;
			}
		}
		// The cancel intent is still queued, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		if (uri == null || path == null) {
			broadcastError(uri, path, "Nothing to download");
			return;
		}
		File file = new File(path);
		// An existing file is reported as downloaded without a request unless OVERWRITE is set;
		// the autoplay flag is passed on either way.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastDone(uri, path, autoplay);
			return;
		}
		currentUri = uri;
		cancelled = false;
		// Writing to path.part keeps a half-written file from ever sitting at path.
		File part = new File(path + ".part");
		try {
			broadcast(DOWNLOADING, uri, path);
			if (download(intent, uri, part)) {
				// Read as (exists and cannot delete) or cannot rename: an old file is removed
				// first, and either failure becomes an IOException reported as ERROR.
				if (file.exists() && !file.delete() || !part.renameTo(file)) {
					throw new IOException("Cannot write " + path);
				}
				broadcastDone(uri, path, autoplay);
			} else {
				part.delete();
				broadcast(CANCELLED, uri, path);
			}
		} catch (IOException e) {
			part.delete();
			// HTTP errors, refused types, timeouts and write failures all end here, and the
			// partial file is removed.
			broadcastError(uri, path, getString(R.string.download_failed, e.getMessage()));
		} finally {
			// Cleared even on error, so a late cancel for this address finds nothing to stop.
			currentUri = null;
		}
	}

	/**
	 * Returns false when cancelled; throws for a failed request or a refused MIME type.
	 */
	private boolean download(Intent intent, String uri, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// A connect or read taking over 15 seconds throws a SocketTimeoutException, which is an
		// IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			int code = connection.getResponseCode();
			// Anything but 200, 204 included, is an error.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null) {
				// Parameters are cut off before the compare: audio/mpeg; charset=UTF-8 becomes
				// audio/mpeg, matched case-insensitively against the refused list.
				String mime = type.split(";")[0].trim();
				for (String refusedType : refused) {
					if (refusedType.equalsIgnoreCase(mime)) {
						throw new IOException("Refused type " + mime);
					}
				}
			}
			File folder = part.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// Checked after each read and before writing, so a cancel stops within one 8
					// KB buffer.
					if (cancelled) {
						return false;
					}
					out.write(buffer, 0, n);
				}
			}
			// Catches a cancel that came during the last read.
			return !cancelled;
		} finally {
			connection.disconnect();
		}
	}

	private void broadcastDone(String uri, String path, boolean autoplay) {
		Intent intent = intent(DOWNLOADED, uri, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String path, String message) {
		Intent intent = intent(ERROR, uri, path);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void broadcast(String action, String uri, String path) {
		sendBroadcast(intent(action, uri, path));
	}

	private static Intent intent(String action, String uri, String path) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		return intent;
	}
}
