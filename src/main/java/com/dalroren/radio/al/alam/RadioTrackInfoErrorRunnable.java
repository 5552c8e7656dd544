/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long Toast, using the owner as the Context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable
{
	final Radio264214 owner;

	RadioTrackInfoErrorRunnable(Radio264214 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
