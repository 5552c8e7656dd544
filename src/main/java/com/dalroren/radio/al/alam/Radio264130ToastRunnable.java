/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264130ToastRunnable implements Runnable {

	Radio264130ToastRunnable(Radio264130 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
	final Radio264130 radio;
}
