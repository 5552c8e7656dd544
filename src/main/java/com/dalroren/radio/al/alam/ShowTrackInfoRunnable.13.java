package com.dalroren.radio.al.alam;

/** Displays the given audio item in the track info dialog. */
final class ShowTrackInfoRunnable implements Runnable {

	/** The Radio265020 activity instance to use when requesting the track info display. */
	private final Radio265020 radio;
	/** The AudioItem instance to use when requesting the track info display. */
	private final AudioItem item;

	ShowTrackInfoRunnable(final Radio265020 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void run() {
		radio.removeDialog(3);
		Radio265020.dismissTrackInfoProgress(radio);
		// The dialog is prepared before the fields are set here, while TrackInfoCallback prepares
		// it after updating the display.
		Radio265020.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; the other fields are cleared.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio265020.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}//run
}
