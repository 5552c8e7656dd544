/*
 * Runnable that removes dialog 3 on the outer Radio264116 and shows a long toast saying track info
 * is unavailable.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264116ErrorToast implements Runnable {

	final Radio264116 outer;
	
	Radio264116ErrorToast(Radio264116 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
