/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264218$18 implements Runnable {
  final Radio264218 radio;

  Radio264218$18(Radio264218 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
