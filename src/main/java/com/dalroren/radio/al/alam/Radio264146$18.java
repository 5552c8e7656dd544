/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264146$18
implements Runnable {

	final private Radio264146 activity;

	Radio264146$18(Radio264146 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
