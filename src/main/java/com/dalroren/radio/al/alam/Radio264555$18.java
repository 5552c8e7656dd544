/*
 * Removes dialog 3 on the owning Radio264555 and shows a toast saying track info could not be
 * fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264555$18  implements java.lang.Runnable {
    final Radio264555 this$0;

    Radio264555$18(Radio264555 paramRadio264555) {
        this$0 = paramRadio264555;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
