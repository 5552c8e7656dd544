package com.dalroren.radio.al.alam;

final class Radio264990$16 implements TrackInfoListener {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990$16(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown from
		// them.
		radio.removeDialog(3);
		Radio264990.access$5200(radio);
		radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank.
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
		radio.trackInfoDescription = this.item.description;
		Radio264990.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio264990.access$5400(radio);
		radio.showDialog(2);
	}
}
