/*
 * Fills the radio's track fields for one AudioItem when track info arrives, closing dialog 3 first
 * and opening dialog 2 last.
 */
package com.dalroren.radio.al.alam;

final class Radio264229$16 implements TrackInfoListener {
	final AudioItem item;

	final Radio264229 radio;

	Radio264229$16(Radio264229 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio264229.access$5200(this.radio);
		this.radio.trackTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier track do not remain.
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio264229.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio264229.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
