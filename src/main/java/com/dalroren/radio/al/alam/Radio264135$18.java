package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Radio264135$18 implements Runnable {

    final Radio264135 radio;

    Radio264135$18(Radio264135 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, as in the Radio264135$16 and Radio264135$17 paths.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
