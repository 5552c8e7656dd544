package com.dalroren.radio.al.alam;

import android.widget.Toast;

/** Dismisses the track info progress dialog and shows a message when no track info could be obtained. */
final class TrackInfoFailureRunnable implements Runnable {

	/** The Radio265020 activity instance to use when requesting the track info display. */
	private final Radio265020 radio;

	TrackInfoFailureRunnable(final Radio265020 radio) {
		this.radio = radio;
	}

	@Override public final void run() {
		radio.removeDialog(3);
		// Only dialog 3 is removed; the track info fields and showingTrackInfo stay unchanged.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
