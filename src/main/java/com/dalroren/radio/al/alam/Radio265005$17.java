/*
 * Runnable that shows track info using only the item's title and description, with artist, album,
 * year and Shoutcast set blank. It removes dialog 3, marks track info as showing and then shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265005$17 implements Runnable {
  Radio265005$17(Radio265005 activity, AudioItem audioItem) {
	  outer =  activity;
	  item = audioItem;
}
final Radio265005 outer;
final AudioItem item;

    @Override
    public final void run() {
      outer.removeDialog(3);
      Radio265005.access$5200(outer);
      Radio265005.access$5400(outer);
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Radio265005.access$5000(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
