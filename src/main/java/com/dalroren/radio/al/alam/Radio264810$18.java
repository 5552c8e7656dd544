/*
 * Removes dialog 3 and tells the user, with a toast, that track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264810$18 implements Runnable {
  final Radio264810 radio;

  Radio264810$18(Radio264810 radio) {
    this.radio = radio;
  }

  @Override public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
