/*
 * Callback run when extended track info arrives. It removes dialog 3, fills the activity's
 * track-info fields from the item and the received info, then sets showingTrackInfo, refreshes the
 * connect buttons and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog once the extended track info has arrived.
 */

final class Radio265010$16 implements TrackInfoListener {

	final Radio265010 radio;
	final AudioItem item;

	Radio265010$16(Radio265010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetLastTrackInfoMeta();
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoMetaFields();
		radio.showingTrackInfo = true;
		radio.updateConnectButtons();
		radio.showDialog(2);
	}

};
