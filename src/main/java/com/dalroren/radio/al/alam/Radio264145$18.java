/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264145$18 implements Runnable {
	
	Radio264145$18(Radio264145 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}

	final Radio264145 radio;
}
