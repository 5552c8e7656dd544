/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264221$18 implements Runnable {
    final Radio264221 activity;

    Radio264221$18(Radio264221 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
