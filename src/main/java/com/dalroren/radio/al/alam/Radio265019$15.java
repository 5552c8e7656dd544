/*
 * Hands stream info for one AudioItem to the Radio265019 instance through access$3100. On an error
 * it keeps the error text in lastBadHtml for codes -1 and -3, and ignores -2 and every other code.
 */
package com.dalroren.radio.al.alam;

final class Radio265019$15 implements StreamInfoTask.TrackListener
{
  final Radio265019 this$0;
  final AudioItem val$item;

  Radio265019$15(Radio265019 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    Radio265019.access$3100(this.this$0, this.val$item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
      this.this$0.lastBadHtml = paramString;
      return;
    case -1:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
