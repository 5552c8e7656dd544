/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264117$18 implements Runnable {

    final Radio264117 owner;

    Radio264117$18(Radio264117 radio264116) {
        owner = radio264116;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
