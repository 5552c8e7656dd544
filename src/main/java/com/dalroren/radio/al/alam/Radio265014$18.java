/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string resource.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265014$18 implements Runnable {
	Radio265014$18(Radio265014 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	private final Radio265014 outer;
}
