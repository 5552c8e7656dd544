/*
 * Refreshes the radio's track fields for one AudioItem when track info arrives, then shows dialog
 * 2; title and description always come from the item, and the Shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264112$16
  implements TrackInfoListener
{
  final Radio264112 radio;
  final AudioItem item;

  Radio264112$16(Radio264112 paramRadio264112, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264112;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramAC)
  {
    this.radio.removeDialog(3);
    this.radio.queryAlbumArt();
    this.radio.trackTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year rather than keeping values from the previous
    // track.
    if (paramAC != null)
    {
      this.radio.trackArtist = paramAC.artist;
      this.radio.trackAlbum = paramAC.album;
      this.radio.trackYear = paramAC.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.startAltLoaderTimer();
    this.radio.showingTrackInfo = true;
    this.radio.grabExtraContentForScreen();
    this.radio.showDialog(2);
  }

}
