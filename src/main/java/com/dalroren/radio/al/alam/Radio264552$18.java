/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264552$18 implements Runnable {
    final Radio264552 outer;

    Radio264552$18(Radio264552 radio264552) {
        outer = radio264552;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
