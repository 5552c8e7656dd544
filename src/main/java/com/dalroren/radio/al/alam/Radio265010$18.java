package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */

final class Radio265010$18 implements Runnable {

	final Radio265010 radio;

	Radio265010$18(Radio265010 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here as on the success paths, whichever way the fetch ends.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

};
