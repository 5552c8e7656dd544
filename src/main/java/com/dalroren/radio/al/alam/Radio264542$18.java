/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264542$18 implements Runnable {
  final Radio264542 this$0;

  Radio264542$18(Radio264542 paramRadio) {
      this.this$0 = paramRadio;
  }

  @Override
  public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
