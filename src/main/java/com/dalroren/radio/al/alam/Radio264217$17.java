/*
 * Runnable that opens the track dialog for one item with only its title and description filled in.
 */
package com.dalroren.radio.al.alam;

final class Radio264217$17 implements Runnable {
	final Radio264217 radio;
	final AudioItem item;

	Radio264217$17 (Radio264217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
			// Runs after all six fields are assigned, so it applies this item's values.
			radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
