/*
 * Shows one audio item's track info from its title and description alone, with the other fields
 * blank.
 */
package com.dalroren.radio.al.alam;

final class Radio264810$17 implements Runnable {
  final Radio264810 radio;
  final AudioItem item;

  Radio264810$17(Radio264810 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override public final void run() {
    // Dialog 3 is removed first; dialog 2 opens only after all fields and showingTrackInfo are
    // set.
    radio.removeDialog(3);
    Radio264810.access$5200(radio);
    Radio264810.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio264810.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
