/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info couldn't
 * be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264223$18 implements java.lang.Runnable {

	final Radio264223 radio;
	
	Radio264223$18(Radio264223 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
