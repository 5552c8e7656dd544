/*
 * Fills the radio's info fields when track info arrives. Station title and description come from
 * the captured AudioItem; artist, title and album come from trackInfo, or are empty strings when
 * it is null; the comment is always cleared. Dialog 3 is removed first and dialog 2 shown last.
 */
package com.dalroren.radio.al.alam;

final class Radio264987$16 implements TrackInfoListener {
    final Radio264987 this$0;
    final AudioItem val$currentItem;

    Radio264987$16(Radio264987 radio, AudioItem item) {
        this$0 = radio;
        val$currentItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.this$0.removeDialog(3);
      Radio264987.access$5200(this.this$0);
      this.this$0.infoStationTitle = this.val$currentItem.title;
      if (trackInfo != null)
      {
        this.this$0.infoArtist = trackInfo.artist;
        this.this$0.infoTitle = trackInfo.title;
        this.this$0.infoAlbum = trackInfo.album;
      }
      else
      {
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
      }
      this.this$0.infoComment = "";
      this.this$0.infoStationDescription = this.val$currentItem.description;
      Radio264987.access$5000(this.this$0);
      this.this$0.infoAvailable = true;
      Radio264987.access$5400(this.this$0);
      this.this$0.showDialog(2);
    }
}
