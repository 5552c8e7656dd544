/*
 * Lookup listener that closes dialog 3 and clears infoTask and pendingTrack. It fills the
 * track-info fields from the item and the fetched info, then opens dialog 2 once they are all set.
 */
package com.dalroren.radio.al.alam;

final class Radio264223TrackInfoCallback implements TrackInfoListener {

	final Radio264223 radio;
	final AudioItem item;
	
	Radio264223TrackInfoCallback(Radio264223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year rather than leaving them null.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
