/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Radio264222 activity)
    {
        activity_Radio264222 = activity;
    }

    @Override
    public final void run()
    {
        activity_Radio264222.removeDialog(3);
        Toast.makeText(activity_Radio264222, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio264222 activity_Radio264222;
}
