/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265009$18
implements Runnable
{
	final Radio265009	owner;

	Radio265009$18(Radio265009 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
