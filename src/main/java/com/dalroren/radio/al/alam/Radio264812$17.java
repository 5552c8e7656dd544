package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Radio264812$17 implements Runnable
{
   private final Radio264812 radio;
   private final AudioItem item;
   Radio264812$17(final Radio264812 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void run()
   {
      radio.removeDialog(3);
      
      radio.stopRefreshing();
      radio.updateTrackInfoViews();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.bindTrackInfo();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
