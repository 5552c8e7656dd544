/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast, using the long
 * duration (1).
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264544$18 implements Runnable {
    final Radio264544 activity;

    Radio264544$18(Radio264544 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
