package com.dalroren.radio.al.alam;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio264812$16 implements TrackInfoListener
{
   private final Radio264812 radio;
   private final AudioItem item;
   Radio264812$16(final Radio264812 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info)
   {            
      radio.removeDialog(3);
      radio.stopRefreshing();
      radio.trackInfoTitle = item.title;
      
      // With no info, artist, album and year become empty strings rather than null.
      if (info == null) {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      else {
         radio.trackInfoArtist = ((TrackInfo)info).artist;
         radio.trackInfoAlbum = ((TrackInfo)info).album;
         radio.trackInfoYear = ((TrackInfo)info).year;
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // All fields must be set before binding, and showingTrackInfo before the views update.
      radio.bindTrackInfo();
      radio.showingTrackInfo = true;
      radio.updateTrackInfoViews();
      radio.showDialog(2);
   }
}
