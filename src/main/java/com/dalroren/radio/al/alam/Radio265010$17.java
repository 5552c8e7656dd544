/*
 * Runnable that shows track info without fetched metadata. It removes dialog 3, takes title and
 * description from the item and blanks artist, album, year and Shoutcast. Unlike the callback, it
 * refreshes the connect buttons before setting showingTrackInfo.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the item's own title and description.
 */

final class Radio265010$17 implements Runnable {

	final Radio265010 radio;
	final AudioItem item;

	Radio265010$17(Radio265010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetLastTrackInfoMeta();
		radio.updateConnectButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoMetaFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

};
