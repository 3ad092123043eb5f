package com.ralnofen.salimbahanan;

import android.widget.Toast;

final class Audio208311$19
implements Runnable {

	Audio208311$19(final Audio208311 audio) {
		this.audio = audio;
	}

	final Audio208311 audio;

	@Override
	public final void run() {
		audio.removeDialog(Audio208311.DIALOG_GETTING_TRACK_INFO);
		// Only dismisses the progress dialog and shows a long toast; no track fields change.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
