/*
 * Passes stream info fetched for one audio item back to the radio screen, which shows it as track
 * info.
 */
package com.dalroren.radio.al.alam;

final class Radio264125$15
   implements StreamInfoFetcher.TrackListener
{
   final AudioItem item;
   final Radio264125 radio;
   
   Radio264125$15(final Radio264125 radioParam, final AudioItem audioItem)
   {
      radio = radioParam;
      item = audioItem;
   }


   @Override
   public final void onStreamInfo(final StreamInfo streamInfo)
   {
      radio.showTrackInfo(item, streamInfo);
   }


   @Override
   public final void onError(final String badHTML, final int exceptionType)
   {
      // Only error types -3 and -1 keep the HTML in lastBadHtml; any other error is ignored.
      if (exceptionType == -3 || exceptionType == -1)
         radio.lastBadHtml = badHTML;
   }
}
