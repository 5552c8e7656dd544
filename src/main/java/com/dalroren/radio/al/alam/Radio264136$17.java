/*
 * Opens the track info dialog without looked-up details: closes dialog 3, refreshes the shoutcast
 * title, fills only title and description from the item and blanks every other trackInfo field.
 */
package com.dalroren.radio.al.alam;

final class Radio264136$17 implements Runnable {
	final Radio264136 radio;
	final AudioItem item;

	Radio264136$17(final Radio264136 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideShoutCastTrackTitle();
		radio.possibleShowShoutcastTrackTitle();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		{ radio.showDialog(2); } // track info dialog
	}
}
