/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description, with artist,
 * album, year and shoutcast left blank. The steps match the track-info listener, except
 * access$5400 runs before the fields are set.
 */
package com.dalroren.radio.al.alam;

final class Radio264140$17
  implements Runnable
{
  final Radio264140 radio;
  final AudioItem item;

  Radio264140$17(Radio264140 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  public final void run()
  {
    this.radio.removeDialog(3);
    Radio264140.access$5200(this.radio);
    Radio264140.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio264140.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
