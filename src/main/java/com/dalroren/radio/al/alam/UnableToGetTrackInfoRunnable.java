/*
 * Removes dialog 3 from a Radio264541 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio264541 radio;
	
	UnableToGetTrackInfoRunnable(Radio264541 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
