/*
 * When run, it closes dialog 3 on the given radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoEmptyCallback implements Runnable {
    final Radio264985 radio;

    TrackInfoEmptyCallback(Radio264985 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
