/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	final Radio264232 radio;
	
	ShowTrackInfoErrorTask(Radio264232 radio)
	{
		this.radio = radio;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
