package com.dalroren.radio.al.alam;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio264541 radio;
	final AudioItem item;
	
	TrackInfoDialogListener(Radio264541 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old info reset before the new values are filled in.
		radio.removeDialog(3);
		Radio264541.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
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
		Radio264541.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio264541.dismissTrackDialog(radio);
		radio.showDialog(2);
	}


	
	
	
}
