/*
 * A Runnable that shows the item's title and description with artist, album, year and shoutcast
 * blank. Unlike Radio264124$16, it calls access$5400 before the fields are filled in.
 */
package com.dalroren.radio.al.alam;

final class Radio264124$17
  implements Runnable
{
  final Radio264124 this$0;
  final AudioItem item;

  Radio264124$17(Radio264124 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio264124.access$5200(this$0);
    Radio264124.access$5400(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio264124.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
