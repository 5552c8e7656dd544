/*
 * Fills the same trackInfo fields as Radio264815$16 using only the item's title and description,
 * leaves every other field empty, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264815$17 implements Runnable
{
    final Radio264815 this$0;
    final AudioItem item;

    Radio264815$17(final Radio264815 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Radio264815.access$5200(this.this$0);
        // Here access$5400 runs before the fields are set, whereas Radio264815$16 calls it after
        // setting them.
        Radio264815.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio264815.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
