package com.ralnofen.salimbahanan;

import android.widget.Toast;

final class Audio208311$19
implements Runnable {

	Audio208311$19(final Audio208311 audio1) {
		audio = audio1;
	}

	final Audio208311 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Only dismisses dialog 3 and shows a long toast; no track fields change.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 0x1).show();
	}


}
