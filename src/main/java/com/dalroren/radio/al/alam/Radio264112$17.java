/*
 * Fills the radio's track fields for one AudioItem without any track info: only title and
 * description come from the item, while artist, album, year and Shoutcast text are blanked before
 * dialog 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class Radio264112$17
  implements Runnable
{
  final Radio264112 radio;
  final AudioItem item;

  Radio264112$17(Radio264112 paramRadio264112, AudioItem paramAudioItem)
  {
    this.radio = paramRadio264112;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.queryAlbumArt();
    this.radio.grabExtraContentForScreen();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.startAltLoaderTimer();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
