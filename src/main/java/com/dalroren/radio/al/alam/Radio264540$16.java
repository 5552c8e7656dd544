/*
 * Track-info callback that removes dialog 3, refills the activity's track-info fields from the
 * item and the result, and then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264540$16
  implements TrackInfoListener
{
  final AudioItem item;
  final Radio264540 radio;

  Radio264540$16(Radio264540 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    Radio264540.resetTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings, so values from an earlier track
    // are not shown.
    if(trackinfo != null)
    {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The views are updated before showDialog, so the dialog opens with the new text.
    Radio264540.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio264540.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
