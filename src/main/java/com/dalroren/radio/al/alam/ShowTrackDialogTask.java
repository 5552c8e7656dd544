/*
 * Shows the track-info dialog with no looked-up metadata: it removes dialog 3, blanks artist,
 * album, year and shoutcast, takes the title and description from the item, refreshes the views
 * and then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackDialogTask implements Runnable {

	final Radio264123 radio;

	final AudioItem item;

	ShowTrackDialogTask(final Radio264123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackProgress();
		radio.updateRefreshItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
