/*
 * Lookup listener that closes dialog 3 and nulls metadataTask and pendingTrack, so the lookup is
 * over. It fills the track-info fields from the item and the result and opens dialog 2 last.
 */
package com.dalroren.radio.al.alam;

final class Radio264554TrackInfoResultListener implements TrackInfoListener {
	final Radio264554 radio;
	final AudioItem audioItem;

	Radio264554TrackInfoResultListener(Radio264554 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = audioItem.title;
		// Missing track info gives empty artist, album and year instead of null, while the item's
		// title and description are still used.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is blanked for every result, and the scroll goes back to 0 before dialog 2
		// opens.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
