/*
 * Lookup listener that ends the pending lookup by nulling trackInfoTask and pendingTrackInfoItem.
 * It fills the track-info fields from the item and the returned info, then replaces dialog 3 with
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264990TrackInfoCallback implements TrackInfoListener {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990TrackInfoCallback(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown from
		// them.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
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
		// Shoutcast is always blanked and the scroll reset to 0, so dialog 2 starts from a clean
		// state for this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
