/*
 * Failure Runnable that discards dialog 3 and reports by long toast that track info could not be
 * fetched. All track-info fields are left unchanged.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264990ClearTrackInfoRunnable implements Runnable {

	final Radio264990 radio;

	Radio264990ClearTrackInfoRunnable(final Radio264990 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure by toast instead of showing dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
