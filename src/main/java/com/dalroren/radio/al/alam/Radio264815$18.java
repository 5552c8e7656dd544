/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.dalroren.radio.al.alam;

import android.widget.Toast;

final class Radio264815$18 implements Runnable
{
    final Radio264815 this$0;

    Radio264815$18(final Radio264815 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
