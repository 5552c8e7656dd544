/*
 * Receives stream-info results for one AudioItem: success hands the item and StreamInfo to the
 * radio's BottomApp02, and a failure with status -3 or -1 stores the stream URL in the radio's
 * lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264112$15 implements StreamInfoTask.TrackListener
{
  final Radio264112 radio;
  final AudioItem item;

  Radio264112$15(Radio264112 paramRadio264112, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264112;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramDT)
  {
    this.radio.BottomApp02(this.item, paramDT);
  }

  @Override
  public final void onError(String streamUrl, int httpStatus)
  {
    // remember the stream that failed with status -3 or -1
    switch (httpStatus)
    {
    // Any other status leaves lastBadHtml unchanged.
    case -3:
      this.radio.lastBadHtml = streamUrl;
      break;
    case -1:
      this.radio.lastBadHtml = streamUrl;
      break;
    }
  }
}
