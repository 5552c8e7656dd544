/*
 * Failure Runnable that discards dialog 3 and shows a long toast saying track info is unavailable.
 * Track-info fields stay untouched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265012NoTrackInfoTask implements Runnable {
   final Radio265012 radio;

   Radio265012NoTrackInfoTask(Radio265012 radio)
   {
	   super();
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
