/*
 * Passes a stream-info lookup result for one AudioItem to its Radio264140 through access$3100, and
 * keeps the error HTML for some error codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264140$15
  implements StreamInfoTask.TrackListener
{
  final Radio264140 radio;
  final AudioItem item;

  Radio264140$15(Radio264140 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  public final void onStreamInfo(StreamInfo streamInfo) {
    Radio264140.access$3100(this.radio, this.item, streamInfo);
  }

  /**
   * Error codes -1 and -3 fall through to store the HTML in lastFailedHtml; every other code
   * returns without doing anything.
   */
  public final void onError(String html, int errorCode)
  {
    switch (errorCode) {
    default:
      return;
    case -1:
    case -3:
    }
    this.radio.lastFailedHtml = html;
  }
}
