/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264113$18 implements Runnable {
    final Radio264113 this$0;

    Radio264113$18(Radio264113 paramRadio264113) {
        this$0 = paramRadio264113;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
