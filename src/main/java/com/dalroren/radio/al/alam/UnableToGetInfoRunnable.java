/*
 * Removes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class UnableToGetInfoRunnable
implements Runnable
{
    final Radio264118 radio;

    UnableToGetInfoRunnable(final Radio264118 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        Toast.makeText(this.radio,
            R.string.unable_to_get_track_info, 1).show();
    }
}
