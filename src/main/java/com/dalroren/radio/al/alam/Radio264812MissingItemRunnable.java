/*
 * Failure Runnable that discards dialog 3 and shows the unable_to_get_track_info text as a long
 * toast. Track-info fields and pending state stay as they were.
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of any track info.
 */
final class Radio264812MissingItemRunnable implements Runnable
{
   private final Radio264812 radio;
   Radio264812MissingItemRunnable(final Radio264812 radio)
   {
      this.radio = radio;
   }


   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   
}
