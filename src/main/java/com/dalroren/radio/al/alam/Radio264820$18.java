/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264820$18 implements Runnable
{
	final Radio264820 radio;
	
	Radio264820$18(final Radio264820 app)
	{
		radio = app;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
