/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio265005$18 implements Runnable {
  Radio265005$18(Radio265005 activity) {
	  outer = activity;
}
    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Radio265005 outer;
  }
