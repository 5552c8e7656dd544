/*
 * Failure Runnable that discards dialog 3 and shows a long toast saying track info is unavailable.
 * No fields are changed.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264554ClearMetadataState implements Runnable {
	final Radio264554 radio;

	Radio264554ClearMetadataState(Radio264554 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
			radio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
