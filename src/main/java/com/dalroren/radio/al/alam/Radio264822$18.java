package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio264822 radio;

    TrackInfoErrorTask(Radio264822 radio) {
        this.radio = radio;
    }

    /**
     * Handles a track-metadata-fetch error: removes dialog 3 and
     * displays a toast.
     */
    @Override
    public final void run() {
        // Unlike the other track info paths, this one does not show dialog 2.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
