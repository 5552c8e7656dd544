package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 on the screen and shows a long toast saying track info could not
 * be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio264115 outer;
	
	TrackInfoErrorRunnable(Radio264115 screen) {
		outer = screen;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
