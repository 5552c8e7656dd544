/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * shoutcast fields after removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264218$17 implements Runnable {
  final Radio264218 radio;

  final AudioItem item;

  Radio264218$17(Radio264218 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    radio.clearTrackInfoFields();

    // Unlike the TrackInfo listener, this refreshes the menu before showingTrackInfo is set.
    radio.refreshTrackInfoMenu();

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.updateTrackInfoViews();

    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}
