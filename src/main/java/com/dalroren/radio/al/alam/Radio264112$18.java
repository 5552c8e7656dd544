/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264112$18
  implements Runnable
{
  final Radio264112 radio;

  Radio264112$18(Radio264112 paramRadio264112)
  {
    this.radio = paramRadio264112;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
