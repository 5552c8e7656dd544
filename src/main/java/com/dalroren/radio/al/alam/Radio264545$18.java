/*
 * Dismisses dialog 3, then shows the unable_to_get_track_info string as a long toast, using
 * Radio264545 as the context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264545$18 implements Runnable {
    final Radio264545 radio;

    Radio264545$18(Radio264545 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
