/*
 * Fallback Runnable that closes dialog 3, nulls metadataTask and pendingTrack, and opens dialog 2
 * with only the item's title and description. Every other track-info field is blank and the scroll
 * is at 0.
 */
package com.dalroren.radio.al.alam;

final class Radio264554ShowTrackInfoFailure implements Runnable {
	final Radio264554 radio;
	final AudioItem audioItem;

	Radio264554ShowTrackInfoFailure(Radio264554 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
