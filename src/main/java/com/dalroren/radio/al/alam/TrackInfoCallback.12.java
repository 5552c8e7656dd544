package com.dalroren.radio.al.alam;

/** Displays the given audio item in the track info dialog. */
final class TrackInfoCallback implements TrackInfoListener {

	/** The Radio265020 activity instance to use when requesting the track info display. */
	private final Radio265020 radio;
	/** The AudioItem instance to use when requesting the track info display. */
	private final AudioItem item;

	TrackInfoCallback(final Radio265020 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the progress dismissed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio265020.dismissTrackInfoProgress(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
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
		// The display is updated with the new fields before the dialog is prepared and shown.
		Radio265020.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		Radio265020.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}//onTrackInfo
}
