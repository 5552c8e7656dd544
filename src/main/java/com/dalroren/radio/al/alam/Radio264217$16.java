/*
 * Listener that fills the radio screen's track fields for one item, then swaps dialog 3 for dialog
 * 2 and refreshes the track menu.
 */
package com.dalroren.radio.al.alam;

final class Radio264217$16 implements TrackInfoListener {
	final Radio264217 radio;
	final AudioItem item;

	Radio264217$16 (Radio264217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoMenu();
		radio.showDialog(2);
	}
}
