/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264987$18 implements Runnable {
    final Radio264987 this$0;

    Radio264987$18(Radio264987 radio) {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
