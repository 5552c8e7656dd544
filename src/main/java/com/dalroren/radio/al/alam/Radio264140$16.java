/*
 * Handles a finished track-info lookup for one AudioItem by filling the Radio264140 track-info
 * fields and showing dialog 2. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are blank when it is null.
 */
package com.dalroren.radio.al.alam;

final class Radio264140$16
  implements TrackInfoListener
{
  final Radio264140 radio;
  final AudioItem item;

  Radio264140$16(Radio264140 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio264140.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio264140.access$5000(this.radio);
    // The flag is set before access$5400 and showDialog run.
    this.radio.showingTrackInfo = true;
    Radio264140.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
