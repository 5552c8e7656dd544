/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265011$18 implements Runnable {
    final Radio265011 this$0;

    Radio265011$18(Radio265011 radio) {
        this.this$0 = radio;

    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
