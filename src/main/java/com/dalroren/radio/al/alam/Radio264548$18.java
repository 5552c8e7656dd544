/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264548$18 implements Runnable
{
	final Radio264548 activity;

	Radio264548$18(Radio264548 paramAudioVisualizer) {
		this.activity = paramAudioVisualizer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
