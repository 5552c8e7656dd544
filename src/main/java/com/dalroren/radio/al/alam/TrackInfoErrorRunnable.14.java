/*
 * Closes dialog 3 on a Radio265007 and shows the unable_to_get_track_info string as a toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio265007 outer;

    TrackInfoErrorRunnable(final Radio265007 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
