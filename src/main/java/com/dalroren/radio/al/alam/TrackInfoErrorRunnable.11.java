/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio264809 radio;

    TrackInfoErrorRunnable(Radio264809 radio) {
        super();
        this.radio = radio;
    }
    
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
