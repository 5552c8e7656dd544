package com.dalroren.radio.al.alam;

/**
 * A TrackInfoListener showing the track info dialog of Radio264149.
 */
final class TrackInfoHandler implements TrackInfoListener {
	// Fields
	/** Radio activity */
	final Radio264149 radio;
	/** Descriptor for streaming track */
	final AudioItem item;

	// Constructor 
	/**
	 * TrackInfoListener for an audio item of Radio264149.

	 * @param radio Radio activity field
	 * @param item Descriptor for streaming track
	*/
	TrackInfoHandler(Radio264149 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Methods
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio264149.cancelTrackInfoLoad(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are assigned before the reset and the view update.
		Radio264149.resetTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio264149.updateTrackInfoView(radio);
		radio.showDialog(2);
	}
}
