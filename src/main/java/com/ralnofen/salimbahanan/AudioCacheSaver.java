/*
 * On an IntentService worker thread, writes the cache map carried by the intent to a private app
 * file in AudioCacheMap's layout. It then broadcasts SAVED or ERROR with the file name.
 * AudioCacheLoader uses the same extra keys.
 */
package com.ralnofen.salimbahanan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to the named file of the app's files, and answers SAVED or
 * ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String SAVED = "com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.SAVED";
	private static final String ERROR = "com.ralnofen.salimbahanan.AudioCacheSaver.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.ralnofen.salimbahanan.extra.FILENAME";
	static final String EXTRA_AUDIO_CACHE = "com.ralnofen.salimbahanan.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String result = ERROR;
		// A missing name or map gives ERROR and leaves the file as it was.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
				cache.write(out);
				result = SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
