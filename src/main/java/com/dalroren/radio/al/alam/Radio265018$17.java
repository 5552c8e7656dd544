/*
 * Shows track-info dialog 2 for one item using only its title and description, with every other
 * field empty; unlike the listener, it saves settings before setting the fields.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackInfoRunnable implements Runnable {
	final Radio265018 radio;
	final AudioItem item;

	RadioTrackInfoRunnable(Radio265018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.teardownTrackInfoTask();
		this.radio.saveSettings();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.getDeviceMetrics();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
