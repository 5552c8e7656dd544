/*
 * Shows track info for an AudioItem using only its title and description. It runs the same steps
 * as Radio264808$16 with a null info: dialog 3 is removed, the other fields are blanked, and
 * dialog 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class Radio264808$17 implements Runnable {
	final Radio264808 radio;

	final AudioItem item;

	Radio264808$17(Radio264808 radio, AudioItem item1) {
		this.radio = radio;
		item = item1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264808.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264808.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio264808.updateTrackInfoView(radio);
		radio.showDialog(2);
	}
}
