/*
 * Runs after a failed track-info lookup: it dismisses the progress dialog, then shows a long toast
 * reporting that track info is unavailable.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264814$18 implements Runnable {
	final Radio264814 radio;
	
	Radio264814$18(Radio264814 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        // Dismiss progress indicator
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
