package com.dalroren.radio.al.alam;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio264554 radio;
	final AudioItem audioItem;

	TrackInfoLoadListener(Radio264554 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio264554.access$5200(radio);
		radio.trackInfoTitle = audioItem.title;
		// Missing track info gives empty artist, album and year instead of null, while the item's
		// title and description are still used.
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
		radio.trackInfoDescription = audioItem.description;
		Radio264554.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio264554.access$5400(radio);
		radio.showDialog(2);
	}
}
