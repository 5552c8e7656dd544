package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264806$18 implements Runnable {
	final Radio264806 outer;
	
	Radio264806$18(Radio264806 outer) {
		this.outer = outer;
	}

	/** Called when the track info couldn't be retrieved. */
	@Override
	public final void run() {
		outer.removeDialog(3);  // progress dialog
		
    	// Only the progress dialog is removed. No track info dialog opens, and showingTrackInfo
    	// stays unchanged.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	 
}
