package com.dalroren.radio.al.alam;

import android.widget.Toast;

	/** Closes the progress dialog and reports that the track info could not be fetched.
	 */
	final class Radio264816$18 implements Runnable {
		final Radio264816 radio;

		Radio264816$18(Radio264816 radio) {
			this.radio = radio;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is removed, and only a toast follows; no track info dialog is opened.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	};
