/*
 * Fills the radio screen's track-info fields from a fetched TrackInfo and the item, then swaps
 * dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264125$16
   implements TrackInfoListener
{
   final AudioItem item;
   final Radio264125 radio;
   
   Radio264125$16(final Radio264125 radioParam, final AudioItem audioItem)
   {
      radio = radioParam;
      item = audioItem;
   }


   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      
      radio.disableTrackInfoOfflineButtons();
      radio.trackInfoTitle = item.title;
      // A null TrackInfo still shows the dialog, with artist, album and year blanked rather than
      // left over from an earlier item.
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.enableTrackInfoOnlineButtons();
      radio.showingTrackInfo = true;
      // All fields are set before prepareTrackInfoDialog runs, so it sees this item's values.
      radio.prepareTrackInfoDialog();
      
      radio.showDialog(2);
   }
}
