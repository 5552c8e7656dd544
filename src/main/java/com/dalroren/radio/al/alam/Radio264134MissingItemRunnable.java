/*
 * Failure Runnable that discards dialog 3 and reports by long toast that track info was
 * unavailable. No track-info field is changed and dialog 2 is not shown.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264134MissingItemRunnable implements Runnable {
    final Radio264134 radio;

    Radio264134MissingItemRunnable(Radio264134 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
