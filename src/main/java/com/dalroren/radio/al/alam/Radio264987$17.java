/*
 * Fills the radio's info fields with only the captured item's station title and description,
 * leaving artist, title, album and comment empty, then removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264987$17 implements Runnable {
    final Radio264987 this$0;
    final AudioItem val$currentItem;

    Radio264987$17(Radio264987 radio, AudioItem item) {
        this$0 = radio;
        val$currentItem = item;
    }

    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      Radio264987.access$5200(this.this$0);
      // Unlike Radio264987$16, access$5400 runs here before the fields are set.
      Radio264987.access$5400(this.this$0);
      this.this$0.infoStationTitle = this.val$currentItem.title;
      this.this$0.infoArtist = "";
      this.this$0.infoTitle = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
      this.this$0.infoStationDescription = this.val$currentItem.description;
      Radio264987.access$5000(this.this$0);
      this.this$0.infoAvailable = true;
      this.this$0.showDialog(2);
    }
}
