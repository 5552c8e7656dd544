/*
 * Closes dialog 3 on the Radio265015 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio265015 radio;

    TrackInfoErrorRunnable(Radio265015 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
