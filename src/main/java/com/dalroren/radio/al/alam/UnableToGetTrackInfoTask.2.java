/*
 * Removes dialog 3 from the Radio264126 activity and shows a toast saying the track info could not
 * be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	final Radio264126 radio;

	UnableToGetTrackInfoTask(Radio264126 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
