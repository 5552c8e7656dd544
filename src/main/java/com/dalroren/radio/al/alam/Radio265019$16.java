/*
 * Fills the Radio265019 track-info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo
 * result, or become empty strings when the result is null. The shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio265019$16
  implements TrackInfoListener
{
  final Radio265019 this$0;
  final AudioItem val$item;

  Radio265019$16(Radio265019 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Radio265019.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio265019.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio265019.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
