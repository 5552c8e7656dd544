/*
 * Fills the radio's track-info fields from a TrackInfo result, then removes dialog 3 and shows
 * dialog 2. When the result is null, artist, album and year become empty strings, while title and
 * description still come from the item.
 */
package com.dalroren.radio.al.alam;

final class Radio264218$16 implements TrackInfoListener {
  Radio264218$16(Radio264218 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfoFields();
    radio.trackInfoTitle = this.item.title;

    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;

    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;

    radio.updateTrackInfoViews();

    radio.showingTrackInfo = true;

    // Here the menu is refreshed after showingTrackInfo has been set to true.
    radio.refreshTrackInfoMenu();

    radio.showDialog(2);
  }

  final Radio264218 radio;

  final AudioItem item;
}
