/*
 * Once track info arrives, fills the track info fields of Radio264212 for one AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264212$16 
implements TrackInfoListener {

   final Radio264212 radio;
   final AudioItem item;

   Radio264212$16(Radio264212 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio264212.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year blanked; title and
      // description always come from the item.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio264212.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio264212.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
