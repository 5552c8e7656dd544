/*
 * Lookup listener that removes dialog 3, nulls pendingTask and pendingTrackItem, and fills the
 * track-info fields from the item and the tag result. It then sets showingTrackInfo and the scroll
 * and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265012TagInfoCallback implements TrackInfoListener {
   final Radio265012 radio;
   final AudioItem item;

   Radio265012TagInfoCallback(Radio265012 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      // The pending task and item are cleared before the fields are written, so the lookup counts
      // as finished.
      this.radio.pendingTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings.
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Shoutcast text is always cleared. Title and description come from the item, not the
      // metadata.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoScrollY = 0;
      // showDialog(2) is the last step, after every track-info field is set.
      this.radio.showDialog(2);
   }
}
