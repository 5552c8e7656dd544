package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * A runnable making a toast in case unable to get track info.
 */
final class UnableToGetInfoRunnable implements Runnable {
	// Fields
	final Radio264149 radio;

	// Constructor
	/**
	 * A runnable making a toast in case unable to get track info.

	 * @param radio Radio activity field
	 */
	UnableToGetInfoRunnable(Radio264149 radio) {
		this.radio = radio;
	}

	// Methods
	@Override
	public final void run() {
		radio.removeDialog(3);
		// As in the other track-info callbacks, dialog 3 is removed first; the failure is then
		// shown as a long toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
