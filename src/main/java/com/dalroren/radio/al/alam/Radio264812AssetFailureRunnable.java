/*
 * Fallback Runnable that closes dialog 3, nulls trackInfoTask and trackInfoItem, writes the item's
 * title and description with the other fields blank, and then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Radio264812AssetFailureRunnable implements Runnable
{
   private final Radio264812 radio;
   private final AudioItem item;
   Radio264812AssetFailureRunnable(final Radio264812 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void run()
   {
      radio.removeDialog(3);
      
      // Both the task and the item are cleared, so no lookup counts as pending once the fallback
      // is shown.
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
