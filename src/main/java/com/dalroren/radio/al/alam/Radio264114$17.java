/*
 * Fallback that shows track info with no lookup result: after removing dialog 3 it takes the title
 * and description from the item, empties artist, album, year and shoutcast, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264114$17 implements Runnable {
	final Radio264114 radio;

	final AudioItem item;

	Radio264114$17(Radio264114 this$0, AudioItem audioitem) {
		super();
		radio = this$0;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264114.access$5200(radio);
		Radio264114.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264114.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
