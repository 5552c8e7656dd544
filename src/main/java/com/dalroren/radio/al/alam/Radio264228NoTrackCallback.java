/*
 * Failure Runnable that discards dialog 3 and shows a long toast saying track info could not be
 * obtained, leaving every track-info field unchanged.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264228NoTrackCallback implements Runnable {

    final Radio264228 radio;

    Radio264228NoTrackCallback(Radio264228 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
