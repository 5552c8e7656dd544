/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265021$18 implements Runnable {
	final Radio265021 outer;

	Radio265021$18(Radio265021 radio265021) {
		outer = radio265021;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
		.makeText(outer, R.string.unable_to_get_track_info, 1)
		.show();
	}
}
