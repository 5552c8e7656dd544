/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264110$18
    implements Runnable
{

    final Radio264110 radio;
    Radio264110$18(Radio264110 radio264110)
    {
        this.radio = radio264110;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
