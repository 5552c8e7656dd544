/*
 * Runnable that removes dialog 3 from the radio screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio264805 radio;
	
	TrackInfoErrorRunnable(Radio264805 radio)
	{
		this.radio = radio;
	}

	public final void run()
    {

        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

}
