/*
 * Runnable that removes dialog 3 from the radio and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264114$18 implements Runnable {
	final Radio264114 radio;

	Radio264114$18(Radio264114 this$0) {
		super();
		radio = this$0;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
