/*
 * Fills the activity's track-info fields from a lookup result for one audio item, then shows
 * dialog 2 after removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264810$16 implements TrackInfoListener {
  final Radio264810 radio;
  final AudioItem item;

  Radio264810$16(Radio264810 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio264810.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null, while title
    // and description always come from the item.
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
    radio.trackInfoDescription = item.description;
    Radio264810.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio264810.access$5400(radio);
    radio.showDialog(2);
  }
}
