/*
 * Removes dialog 3 and then shows the unable_to_get_track_info string in a toast on Radio265004.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265004$18 implements Runnable
{
	final Radio265004 radio;
	
	Radio265004$18(Radio265004 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
