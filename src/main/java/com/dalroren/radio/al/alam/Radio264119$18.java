/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264119$18 implements Runnable {
	final Radio264119 radio;
	
	Radio264119$18(Radio264119 radio) {
		this.radio=radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
