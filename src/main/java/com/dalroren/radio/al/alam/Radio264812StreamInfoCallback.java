/*
 * Stream listener for one item. Success calls radio.showTrackInfo with the item and the
 * StreamInfo, and failure records the HTML in lastBadHtml for error codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

/**
 * Listener for a stream info request; it shows the result for the given item.
 */
final class Radio264812StreamInfoCallback implements StreamInfoTask.TrackListener
{
   private final Radio264812 radio;
   private final AudioItem item;
   Radio264812StreamInfoCallback(final Radio264812 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(final StreamInfo info)
   {
      radio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(final String html, final int error)
   {
      // Example: error -2 matches no case, so nothing is stored and lastBadHtml keeps its earlier
      // value.
      switch (error)
      {
      // The html of the failed request is kept only for these two codes. Any other error code is
      // ignored.
      case -3:
      case -1:
         //remember the html of the failed request
         radio.lastBadHtml = html;
         break;
      }
   }
}
