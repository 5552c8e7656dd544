package com.dalroren.radio.al.alam;

/**
 * A runnable showing the track info dialog of Radio264149 without extra track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	// Fields
	/** Radio activity */
	final Radio264149 radio;
	/** Descriptor for streaming track */
	final AudioItem item;

	// Constructor
	/**
	 * A runnable showing the track info dialog of Radio264149 without extra track info.

	 * @param radio Radio activity field
	 * @param item Descriptor for streaming track
	 */
	ShowTrackInfoRunnable(Radio264149 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Methods
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264149.cancelTrackInfoLoad(radio);
		// Here artist, album, year and shoutcast are always empty.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264149.resetTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio264149.updateTrackInfoView(radio);
		radio.showDialog(2);
	}
}
