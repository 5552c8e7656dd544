/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

    final class Radio264821$18 
    	implements Runnable
    {

    	final Radio264821 radio;

        Radio264821$18(Radio264821 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }
    }
