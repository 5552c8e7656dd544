/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264129$18
	implements Runnable
{

	final Radio264129 this$0;

	Radio264129$18(Radio264129 radio264129)
	{
		super();
		this$0 = radio264129;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
