/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast of
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264105$18 implements Runnable {

    Radio264105$18(Radio264105 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio264105 radio;
}
