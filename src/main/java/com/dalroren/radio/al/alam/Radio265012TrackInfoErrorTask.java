/*
 * Fallback Runnable that nulls pendingTask and pendingTrackItem, resets the scroll and replaces
 * dialog 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265012TrackInfoErrorTask implements Runnable {
   final Radio265012 radio;
   final AudioItem item;

   Radio265012TrackInfoErrorTask(Radio265012 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback when no metadata is available. It shows the item's title and description with
      // artist, album, year and shoutcast blanked.
      this.radio.removeDialog(3);
      // Clearing the pending task and item marks the lookup as over, so nothing remains pending
      // once dialog 2 opens.
      this.radio.pendingTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoScrollY = 0;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
