/*
 * Removes dialog 3 on the Radio264142 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264142$18  implements Runnable {

    final Radio264142 this$0;

    Radio264142$18(Radio264142 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
