/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from the intent, and setAsSound copies the track and registers it. setAsSound picks the
 * folder from publicFolder, writes through the media store or a plain file depending on the
 * Android version, and sets the new entry as the default for the type. A broadcast reports the
 * outcome, and every failure ends in ERROR rather than an exception.
 */
package com.ralnofen.salimbahanan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public folder for that kind of sound, adds it to the media store as one, sets it as the
 * default, and answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.ralnofen.salimbahanan.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.ralnofen.salimbahanan.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.ralnofen.salimbahanan.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.ralnofen.salimbahanan.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.ralnofen.salimbahanan.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService may be handed a null intent; nothing is sent then.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to ringtone, and the same value is echoed in the reply.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			Uri uri = setAsSound(item, folder, type);
			result = new Intent(RINGTONE_SET);
			result.setData(uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Both replies carry the type, letting a receiver tell which kind of sound succeeded or
		// failed.
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(result);
	}

	/**
	 * From Android 10 on, the media store places the file in the public folder itself and the
	 * track is written through it; before, the file is written there and then registered.
	 */
	private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.uri == null || item.type == null || item.type.isStream()) {
			throw new IOException("Not a file to set as sound");
		}
		// The file name is whatever follows the last slash: "files/morning.wav" gives
		// "morning.wav", and a uri with no slash is used whole since lastIndexOf returns -1.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// The MIME type is guessed from the name's extension and can be null for an unknown one.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Exactly one of the three flags is true for the three known types; any other type leaves
		// all false while still using the ringtones folder.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = null;
		// target is only written on the older path; from Android 10 on, the media store picks the
		// location from RELATIVE_PATH.
		File target = new File(Environment.getExternalStoragePublicDirectory(publicFolder(type)), name);
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type));
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A refused insert leaves both uri and out null, which the check below turns into an
			// IOException.
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			// The mkdirs result is not checked; a folder that cannot be made shows up as a
			// FileNotFoundException from the stream.
			target.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			out = new FileOutputStream(target);
		}
		if (out == null) {
			throw new IOException("The media store did not take " + name);
		}
		// Asset tracks are looked up under folder when it is non-empty, so "sounds" and "a.mp3"
		// give "sounds/a.mp3"; other tracks are fetched from their URL.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		// Both streams are closed when copying ends or fails, the sink first.
		try (InputStream source = in; OutputStream sink = out) {
			byte[] buffer = new byte[8192];
			for (int n = source.read(buffer); n != -1; n = source.read(buffer)) {
				sink.write(buffer, 0, n);
			}
		}
		// uri is still null only on the pre-Android-10 path, where the row is added after the copy
		// so DATA points at a complete file.
		if (uri == null) {
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("The media store did not take " + target);
			}
		}
		// The default is set only after the copy and registration succeed, so a failed copy leaves
		// the previous default in place.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	/**
	 * Notification and alarm map to their own folders; every other type, ringtone included, goes
	 * to the ringtones folder.
	 */
	private static String publicFolder(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
