/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio264220 outer;

    TrackInfoErrorRunnable(Radio264220 outer_) {
        this.outer = outer_;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
