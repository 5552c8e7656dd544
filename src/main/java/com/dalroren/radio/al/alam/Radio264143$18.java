/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264143$18 implements Runnable {
    final Radio264143 activity;

    Radio264143$18(final Radio264143 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
