/*
 * Shows track details for the item. It closes dialog 3, fills the trackInfo fields from the item
 * and from details, with blanks when details is null, sets showingTrackInfo, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264124$16
  implements TrackDetailsListener
{
  final Radio264124 this$0;
  final AudioItem item;

  Radio264124$16(Radio264124 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this$0.removeDialog(3);
    Radio264124.access$5200(this$0);
    this$0.trackInfoTitle = item.title;
    if (details != null)
    {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whether or not details were given.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio264124.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio264124.access$5400(this$0);
    this$0.showDialog(2);
  }
}
