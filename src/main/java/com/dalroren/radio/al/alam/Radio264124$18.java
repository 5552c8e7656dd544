/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using this$0 as
 * the Context.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264124$18
  implements Runnable
{
  final Radio264124 this$0;

  Radio264124$18(Radio264124 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
