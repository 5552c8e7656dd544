/*
 * Listener that forwards stream info for one audio item to the activity, and on some errors keeps
 * the returned HTML.
 */
package com.dalroren.radio.al.alam;

final class Radio265005$15 implements StreamInfoTask.TrackListener {
  Radio265005$15(Radio265005 activity, AudioItem audioItem) {
	  outer = activity;
	  item = audioItem;
}
	final Radio265005 outer;
	final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
    	Radio265005.access$3100(outer, item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
      switch (code)
      {
      // Only codes -1 and -3 fall through past the switch and store the HTML in lastBadHtml; every
      // other code returns without storing it.
      default:
        return;
      case -3:
      case -1:
      }
      outer.lastBadHtml = html;
    }
  }
