/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264150$18 implements Runnable {
	final Radio264150 radio;

	Radio264150$18(Radio264150 radio_264150) {
		radio = radio_264150;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
