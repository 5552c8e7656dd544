/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264229$18 implements Runnable {
	final Radio264229 radio;

	Radio264229$18(Radio264229 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
