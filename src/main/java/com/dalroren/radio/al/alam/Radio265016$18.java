/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265016$18 implements Runnable {

	final Radio265016 radio;

	Radio265016$18(final Radio265016 radio) {
		
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

		
	}

}
