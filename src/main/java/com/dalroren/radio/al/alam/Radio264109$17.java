/*
 * Shows dialog 2 for the captured audio item after removing dialog 3, filling in only the item's
 * title and description.
 */
package com.dalroren.radio.al.alam;

final class Radio264109$17
  implements Runnable
{
  final Radio264109 this$0;
  final AudioItem val$audioItem;

  Radio264109$17(Radio264109 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$audioItem = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio264109.access$5200(this.this$0);
    Radio264109.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // Artist, album, year and shoutcast fields are blanked so that values from an earlier lookup
    // do not show.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Radio264109.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
