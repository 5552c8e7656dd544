/*
 * Runnable that closes the progress dialog, id 3, and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264120$18
	implements Runnable
{
	Radio264120$18( final Radio264120 Radio264120 )
	{
		radio = Radio264120;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( PROGRESS_DIALOG );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	final Radio264120 radio;

	static final int PROGRESS_DIALOG = 3;
}
