/*
 * Runnable for Radio264127 that removes dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264127ErrorToastTask implements Runnable {
    final Radio264127 radio;

    Radio264127ErrorToastTask(Radio264127 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
