/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the outer
 * activity.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264219$18 implements Runnable {

	private final Radio264219 outer;

	Radio264219$18(Radio264219 outer) {
        this.outer = outer;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
