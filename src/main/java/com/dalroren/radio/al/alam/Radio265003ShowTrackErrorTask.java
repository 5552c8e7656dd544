/*
 * Failure Runnable that discards dialog 3 and shows the unable_to_get_track_info text as a long
 * toast. It touches no track-info field and does not open dialog 2.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Radio265003ShowTrackErrorTask implements Runnable
{
	// The holder
    final Radio265003 radio;

    Radio265003ShowTrackErrorTask(Radio265003 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, as the success paths do before showing dialog 2.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                        .show();
    }
}
