/*
 * Shows dialog 2 for one AudioItem without looked-up details: it blanks the artist, album, year
 * and shoutcast fields, takes title and description from the item, and first removes dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264212$17 
implements Runnable {

   final Radio264212 radio;
   final AudioItem item;

   Radio264212$17(Radio264212 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio264212.access$5200(this.radio);
      Radio264212.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio264212.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
