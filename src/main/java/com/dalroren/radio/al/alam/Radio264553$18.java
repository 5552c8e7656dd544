package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
final class Radio264553$18 implements Runnable {
    final Radio264553 radio;

    Radio264553$18(Radio264553 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
