/*
 * Removes dialog 3 from the outer screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio264133 outer;

    TrackInfoErrorRunnable(final Radio264133 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
