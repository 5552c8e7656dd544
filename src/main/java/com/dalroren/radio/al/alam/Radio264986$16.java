/*
 * Applies a track lookup result to the radio: dialog 3 is removed, the request stopped, fields set
 * from item and result, then dialog 2 shown.
 */
package com.dalroren.radio.al.alam;

final class Radio264986$16 implements TrackInfoListener {
	private final AudioItem item;
	private final Radio264986 radio;

	Radio264986$16(final Radio264986 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoRequest();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks artist, album and year so earlier values do not remain.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
