/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264108$18 implements Runnable {
	final Radio264108 outer;
    
    Radio264108$18(Radio264108 activity) {
		this.outer = activity;
	}

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
