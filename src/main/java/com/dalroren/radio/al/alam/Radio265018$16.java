/*
 * Fills the Radio265018 track-info fields for one item once lookup ends, after closing dialog 3
 * and tearing down the lookup task, then saves settings and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackInfoListener implements TrackInfoListener {
	final Radio265018 radio;
	final AudioItem item;

	RadioTrackInfoListener(Radio265018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.teardownTrackInfoTask();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.getDeviceMetrics();
		this.radio.showingTrackInfo = true;
		this.radio.saveSettings();
		this.radio.showDialog(2);
	}
}
