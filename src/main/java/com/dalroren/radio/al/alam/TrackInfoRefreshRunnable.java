/*
 * Shows the track-info dialog for an AudioItem without any lookup result. It sets the same fields
 * as TrackDetailsCallback does for a null result: title and description from the item, all other
 * fields empty.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoRefreshRunnable implements Runnable {
	final Radio264811 radio;
	final AudioItem item;

	TrackInfoRefreshRunnable(final Radio264811 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
