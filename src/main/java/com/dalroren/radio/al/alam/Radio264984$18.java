/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264984$18 implements Runnable {
    final Radio264984 radio;

    Radio264984$18(final Radio264984 radio264984) {
        radio = radio264984;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
