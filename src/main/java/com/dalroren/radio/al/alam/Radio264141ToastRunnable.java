/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264141ToastRunnable implements Runnable
{
	final Radio264141 radio;

	Radio264141ToastRunnable(Radio264141 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
