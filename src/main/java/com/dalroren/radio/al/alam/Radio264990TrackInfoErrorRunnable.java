/*
 * Fallback Runnable that ends the pending lookup by nulling trackInfoTask and
 * pendingTrackInfoItem. It then replaces dialog 3 with dialog 2, built from the item alone.
 */
package com.dalroren.radio.al.alam;

final class Radio264990TrackInfoErrorRunnable implements Runnable {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990TrackInfoErrorRunnable(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; every other track-info field
		// is blank.
		radio.removeDialog(3);
		// Both fields are cleared before anything else is written, so no pending lookup remains
		// once dialog 2 is up.
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
