/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264546$18 implements Runnable {
	final Radio264546 activity;
	
	Radio264546$18(Radio264546 this$0) {
		this.activity = this$0;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
