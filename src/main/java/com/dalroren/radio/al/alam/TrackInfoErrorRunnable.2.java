/*
 * Removes dialog 3 from the given Radio264106 and shows a long toast from
 * R.string.unable_to_get_track_info.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio264106 radio;

    TrackInfoErrorRunnable(final Radio264106 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
