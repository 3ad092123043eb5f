/*
 * Runs File.delete on an AsyncTask worker and reports the result on the main thread.
 */
package com.ralnofen.salimbahanan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then tells its callback whether the file is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean isSuccess);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that is already gone counts as deleted, so deleting twice still reports true.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
