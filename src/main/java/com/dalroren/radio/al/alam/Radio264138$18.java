/*
 * Closes dialog id 3 and shows a toast saying track info could not be fetched, leaving every track
 * field as it was.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264138$18 implements Runnable
{
    final Radio264138 radio;
    
    Radio264138$18(final Radio264138 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
