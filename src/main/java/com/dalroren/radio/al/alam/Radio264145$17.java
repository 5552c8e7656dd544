/*
 * Shows the track-info dialog for an item without fetched details: it removes dialog 3, resets the
 * fields, fills only title and description, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264145$17 implements Runnable {

	Radio264145$17(Radio264145 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, which is the reverse of the
		// order in the track-info listener.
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

	final Radio264145 radio;
	final AudioItem item;

}
