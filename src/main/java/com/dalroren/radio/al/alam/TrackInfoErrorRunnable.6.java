package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {    // Shows a toast when track info could not be fetched
	final Radio264213 activity;

	TrackInfoErrorRunnable(Radio264213 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other track info paths.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
