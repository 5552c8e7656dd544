/*
 * Run with a Radio264811 screen, it removes that screen's dialog 3 and tells the user with a long
 * toast that the track info could not be read.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
	final Radio264811 radio;

	TrackInfoMissingRunnable(final Radio264811 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Shows a long toast instead of dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
