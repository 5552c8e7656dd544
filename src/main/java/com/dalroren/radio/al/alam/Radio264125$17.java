/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.dalroren.radio.al.alam;

final class Radio264125$17
   implements Runnable
{
   final AudioItem item;
   final Radio264125 radio;
   
   Radio264125$17(final Radio264125 radioParam, final AudioItem audioItem)
   {
      radio = radioParam;
      item = audioItem;
   }


   @Override
   public final void run()
   {
      radio.removeDialog(3);
      
      radio.disableTrackInfoOfflineButtons();
      // Unlike the TrackInfo listener, this calls prepareTrackInfoDialog before the fields are
      // set.
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.enableTrackInfoOnlineButtons();
      radio.showingTrackInfo = true;
      
      radio.showDialog(2);
   }
}
