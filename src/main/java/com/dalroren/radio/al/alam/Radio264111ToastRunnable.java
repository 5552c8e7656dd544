package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Removes the pending dialog and shows the "Unable to get track info" toast message.
 */
final class Radio264111ToastRunnable implements Runnable {
    final Radio264111 radio;

    /**
     * Construct with Activity.
     */
    Radio264111ToastRunnable(Radio264111 activity) {
        radio = activity;
        }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure is reported with a long toast.
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
