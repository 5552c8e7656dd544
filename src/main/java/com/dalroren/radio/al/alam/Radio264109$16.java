/*
 * Fills the Radio264109 track-info fields from a fetched TrackInfo and the captured audio item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264109$16
  implements TrackInfoListener
{
  final Radio264109 this$0;
  final AudioItem val$audioItem;

  Radio264109$16(Radio264109 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio264109.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null result still shows the dialog, with artist, album and year blank; the title and
    // description always come from the audio item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Radio264109.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio264109.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
