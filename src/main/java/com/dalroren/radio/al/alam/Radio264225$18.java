package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 *  Runnable for when track info cannot be extracted
 */
final class Radio264225$18 implements Runnable 
{
	final Radio264225 radio;

	Radio264225$18(Radio264225 activity) 
	{
		radio = activity;
    }

	@Override
    public final void run() 
    {
    	// Remove the "working" dialog, then report the failure:
    	radio.removeDialog(3);
        Toast.makeText(radio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
    }

}
