/*
 * Closes dialog 3 and shows a long Toast (duration 1 is LENGTH_LONG) saying track info could not
 * be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264140$18
  implements Runnable
{
  final Radio264140 radio;

  Radio264140$18(Radio264140 radio)
  {
    this.radio = radio;
  }

  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
