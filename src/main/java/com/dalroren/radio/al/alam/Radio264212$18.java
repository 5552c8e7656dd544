/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264212$18 
implements Runnable {

   final Radio264212 radio;

   Radio264212$18(Radio264212 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
