/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableTrackInfoRunnable implements Runnable {
	final Radio264137 radio;
    UnableTrackInfoRunnable(Radio264137 radio) {
        this.radio = radio;
    }
    @Override public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
