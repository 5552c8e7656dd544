/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and the shoutcast field.
 */
package com.dalroren.radio.al.alam;

final class Radio264540$17
  implements Runnable
{
  final AudioItem item;
  final Radio264540 radio;

  Radio264540$17(Radio264540 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio264540.resetTrackInfo(radio);
    // Here the dialog is prepared before the fields are filled, the reverse of the order used by
    // the track-info callback.
    Radio264540.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio264540.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
