/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264216$18
    implements Runnable
{

    Radio264216$18(Radio264216 radio264216)
    {
        radio = radio264216;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio264216 radio;
}
