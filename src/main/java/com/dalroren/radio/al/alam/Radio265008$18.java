/*
 * Runnable that removes the owner's dialog 3, then shows a long toast saying the track info could
 * not be retrieved.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265008$18 implements Runnable {

    /**
     * Associated {@link Radio265008} instance.
     */
    final Radio265008 owner;

    Radio265008$18(Radio265008 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner activity serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
