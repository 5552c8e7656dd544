/*
 * Passes stream info for the captured AudioItem to Radio264987.access$3100 and copies status
 * messages with code -1 or -3 into the radio's statusMessage, ignoring any other code.
 */
package com.dalroren.radio.al.alam;

final class Radio264987$15 implements StreamInfoReader.TrackListener {
    final Radio264987 this$0;
    final AudioItem val$currentItem;

    Radio264987$15(Radio264987 radio, AudioItem item) {
        this$0 = radio;
        val$currentItem = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
      Radio264987.access$3100(this.this$0, this.val$currentItem, streamInfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
      // Code -3 leaves the switch and reaches the assignment after it, so it acts like -1.
      switch (code)
      {
      default:
        return;
      case -1:
        this.this$0.statusMessage = message;
        return;
      case -3:
      }
      this.this$0.statusMessage = message;
    }
}
