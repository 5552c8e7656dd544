/*
 * Removes dialog 3 of the given Radio264807 object and shows the unable_to_get_track_info string
 * as a toast of duration 1, Toast's long length.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio264807 radio;

    UnableToGetInfoRunnable(Radio264807 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
