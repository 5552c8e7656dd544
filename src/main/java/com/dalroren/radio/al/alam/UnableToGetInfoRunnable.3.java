/*
 * Closes dialog 3 and shows a toast with duration 1, Toast.LENGTH_LONG, saying the track info
 * could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(Radio264215 radio264215) {
        this.activity = radio264215;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio264215 activity;
}
