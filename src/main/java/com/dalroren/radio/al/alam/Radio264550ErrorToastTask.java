/*
 * Closes dialog 3 of the given Radio264550 and shows a long toast saying track info could not be
 * fetched, as a Runnable.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264550ErrorToastTask implements Runnable
{
	final Radio264550 radio;

	Radio264550ErrorToastTask(final Radio264550 r) {
		radio = r;
	};

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
