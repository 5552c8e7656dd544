/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264136$18 implements Runnable {
	final Radio264136 radio;

	Radio264136$18(final Radio264136 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
