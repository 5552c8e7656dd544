/*
 * Shows track info for an item with no lookup result: artist, album, year and shoutcast are
 * emptied, title and description come from the item, and dialog 2 replaces dialog 3. Unlike
 * Radio265019$16, it calls access$5400 before setting the fields.
 */
package com.dalroren.radio.al.alam;

final class Radio265019$17
  implements Runnable
{
  final Radio265019 this$0;
  final AudioItem val$item;

  Radio265019$17(Radio265019 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio265019.access$5200(this.this$0);
    Radio265019.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio265019.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
