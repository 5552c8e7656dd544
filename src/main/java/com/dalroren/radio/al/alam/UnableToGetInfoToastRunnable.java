/*
 * Closes dialog 3 on the Radio265013 object, then shows a long toast with the
 * unable_to_get_track_info string, using that object as the toast's Context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

/** Removes the dialog and shows a failure toast. */
final class UnableToGetInfoToastRunnable implements Runnable
{
    final Radio265013 radio;

    @Override
    final public void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UnableToGetInfoToastRunnable(Radio265013 radio)
    {
        this.radio = radio;
    }
}
