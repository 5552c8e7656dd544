/*
 * Fills the radio's track info fields with only the item's title and description, clearing artist,
 * album, year and Shoutcast text. It then refreshes the views and shows dialog 2 after removing
 * dialog 3.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoTask implements Runnable {

	final Radio264148 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio264148 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingInfo();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
