/*
 * Closes the owner's dialog 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio264122 owner;

    TrackInfoFailureRunnable(Radio264122 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
