/*
 * On an IntentService worker thread, reads a cache map that AudioCacheSaver wrote to a private app
 * file. It broadcasts the outcome using the saver's extra keys.
 */
package com.ralnofen.salimbahanan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the named file of the app's files and answers LOADED with the map,
 * or ERROR, each with the file's name. A file that is not there yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	private static final String LOADED = "com.ralnofen.salimbahanan.AudioCacheLoader.broadcast.LOADED";
	private static final String ERROR = "com.ralnofen.salimbahanan.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap cache = null;
		// Without a file name nothing is read, and the answer is ERROR.
		if (fileName != null && fileName.length() > 0) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Sent in every case, so a listener always hears back for the file name, which may be
		// null.
		Intent broadcast = new Intent(cache != null ? LOADED : ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		if (cache != null) {
			broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
		}
		sendBroadcast(broadcast);
	}
}
