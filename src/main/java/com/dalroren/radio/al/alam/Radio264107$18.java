/*
 * Runnable that removes dialog 3 from the given Radio264107 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264107$18 implements Runnable {
    final Radio264107 radio;

    Radio264107$18(Radio264107 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
            radio.removeDialog(3);

            Toast.makeText(radio,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
