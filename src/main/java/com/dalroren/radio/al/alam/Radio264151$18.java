package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Handles the case when track info is not available.
 */
final class Radio264151$18 implements Runnable {

    private final Radio264151 radio;

    Radio264151$18(Radio264151 parent) {
        radio = parent;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast in place of the track info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
