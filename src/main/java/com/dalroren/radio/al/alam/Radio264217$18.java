/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264217$18 implements Runnable {
	final Radio264217 radio;

	Radio264217$18 (Radio264217 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
