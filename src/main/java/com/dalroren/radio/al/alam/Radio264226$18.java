/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast, using the radio
 * object as the context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264226$18
    implements Runnable
{

    final Radio264226 radio;

    Radio264226$18(Radio264226 radiostreamer)
    {
        radio = radiostreamer;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
