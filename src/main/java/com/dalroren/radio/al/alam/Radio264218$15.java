/*
 * Receives the stream-info task's results for one AudioItem: stream info goes to
 * radio.showTrackInfo with that item, and for error codes -1 and -3 the message is kept in
 * radio.lastBadHtml, while other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264218$15 implements StreamInfoTask.TrackListener {
  final Radio264218 radio;

  final AudioItem item;

  Radio264218$15(Radio264218 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String message, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = message;
    }
  }
}
