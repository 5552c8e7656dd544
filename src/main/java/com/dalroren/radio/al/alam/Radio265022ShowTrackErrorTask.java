/*
 * Failure Runnable that discards dialog 3 and shows the unable_to_get_track_info text as a long
 * toast. Track-info fields are left as they were.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265022ShowTrackErrorTask implements Runnable {
    final Radio265022 activity;

    Radio265022ShowTrackErrorTask(Radio265022 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog
        this.activity.removeDialog(3);
        // Only the progress dialog is dismissed, and the info dialog is not opened.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
