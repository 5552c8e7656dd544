/*
 * Forwards stream info for one captured audio item to its Radio264109, and keeps the HTML from any
 * result with code -3 or -1 in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264109$15
  implements StreamInfoFetcher.TrackListener
{
  final Radio264109 this$0;
  final AudioItem val$audioItem;

  Radio264109$15(Radio264109 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$audioItem = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    Radio264109.access$3100(this.this$0, this.val$audioItem, info);
  }
  
  @Override
  public final void onResult(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
