/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blanked.
 */
package com.dalroren.radio.al.alam;

final class Radio264150$17 implements Runnable {
	final Radio264150 radio;
	final AudioItem item;

	Radio264150$17(Radio264150 radio_264150, AudioItem audioItem) {
		radio = radio_264150;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateTrackInfoActivityTitle();
		// The wrapper is built before the fields are assigned here.
		radio.createTrackInfoDialogWrapper();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshProgress();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
