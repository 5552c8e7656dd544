/*
 * Lookup listener that removes dialog 3 and nulls trackInfoTask. It writes title and description
 * from the item and artist, album and year from the result, clears trackInfoItem and then opens
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio264812TrackInfoCallback implements TrackInfoListener
{
   private final Radio264812 radio;
   private final AudioItem item;
   Radio264812TrackInfoCallback(final Radio264812 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info)
   {            
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      
      // With no info, artist, album and year become empty strings rather than null.
      if (info == null) {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      else {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      // Here trackInfoItem is cleared after the other fields but still before showDialog(2), so
      // the pending item is gone by the time dialog 2 opens.
      radio.trackInfoItem = null;
      radio.showDialog(2);
   }
}
