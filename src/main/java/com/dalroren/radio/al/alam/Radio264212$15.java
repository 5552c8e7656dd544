/*
 * Passes the stream info for one AudioItem, together with that item, to Radio264212.access$3100;
 * on error code -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264212$15 
implements StreamInfoTask.TrackListener {

   final Radio264212 radio;
   final AudioItem item;

   Radio264212$15(Radio264212 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Radio264212.access$3100(this.radio, this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }
   }
}
