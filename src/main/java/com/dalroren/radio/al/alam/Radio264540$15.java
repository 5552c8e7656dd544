/*
 * Stream-info callback bound to one AudioItem: stream info it receives is shown on the Radio264540
 * activity, and some errors record the failing URL.
 */
package com.dalroren.radio.al.alam;

final class Radio264540$15
  implements StreamInfoTask.TrackListener
{
  final AudioItem item;
  final Radio264540 radio;

  Radio264540$15(Radio264540 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onError(String url, int status)
  {
    // Only codes -1 and -3 store the URL; any other code is ignored.
    if(status == -1 || status == -3)
    {
      radio.lastUrl = url;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    Radio264540.showTrackInfo(radio, item, streaminfo);
  }
}
