/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264556$18 implements Runnable {
	final Radio264556 radio;
	Radio264556$18(Radio264556 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
