/*
 * fetch requests the stream address plus "/7.html", reads the body until it ends or the task is
 * cancelled, and hands it to ShoutcastMetadata.parse.
 */
package com.ralnofen.salimbahanan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's Shoutcast server for its /7.html figures.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

	public ShoutcastMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastMetadata fetch(String streamUri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(streamUri) + "/7.html").openConnection();
		// Connecting and reading get ten seconds each, so a silent server ends in an IOException
		// rather than a hang.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// Shoutcast answers the figures page only to a browser; anything else gets the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastMetadata.empty();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				// A cancel stops reading early; whatever has arrived is still parsed.
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
			}
			return ShoutcastMetadata.parse(body.toString("UTF-8"));
		} finally {
			// Runs on every path, including the non-OK early return.
			connection.disconnect();
		}
	}
}
