/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

	final class UnableToGetTrackInfoListener implements Runnable {

		final Radio264982 radio;

		UnableToGetTrackInfoListener(Radio264982 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(3);

			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
					.show();
		}
	}
