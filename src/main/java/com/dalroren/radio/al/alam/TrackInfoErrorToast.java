/*
 * A Runnable that dismisses dialog 3 on its owner and shows a long toast saying the track info
 * could not be obtained.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    
    final Radio264547 owner;
    
    TrackInfoErrorToast(Radio264547 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast
            .makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
        
    }

}
