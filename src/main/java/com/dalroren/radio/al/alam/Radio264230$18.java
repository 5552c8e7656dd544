package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Radio264230$18
implements Runnable {
    final Radio264230 outer;

    Radio264230$18(Radio264230 radio264230) {
        this.outer = radio264230;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
