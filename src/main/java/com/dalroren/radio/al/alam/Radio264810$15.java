/*
 * Relays stream-info results for one captured audio item back to the activity.
 */
package com.dalroren.radio.al.alam;

final class Radio264810$15 implements StreamInfoTask.TrackListener {
  final Radio264810 radio;
  final AudioItem item;

  Radio264810$15(Radio264810 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override public final void onStreamInfo(StreamInfo trackInfo) {
    Radio264810.access$3100(radio, item, trackInfo);
  }

  @Override public final void onError(String bufferedString, int status) {
    // Only statuses -3 and -1 record the buffered text in lastBadHtml; any other status is
    // ignored.
    switch (status) {
      case -3:
      case -1:
        radio.lastBadHtml = bufferedString;
        return;
    }
  }
}
