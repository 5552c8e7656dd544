/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem, using only its title and description and
 * clearing the artist, album, year and shoutcast fields. Unlike Radio264542$16, it calls
 * access$5400 before these fields are set.
 */
package com.dalroren.radio.al.alam;

final class Radio264542$17 implements Runnable {
  final Radio264542 this$0;
  final AudioItem val$item;

  Radio264542$17(Radio264542 paramRadio, AudioItem paramAudioItem) {
      this.this$0 = paramRadio;
      this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
      this.this$0.removeDialog(3);
      Radio264542.access$5200(this.this$0);
      Radio264542.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio264542.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
  }
}
