/*
 * Lookup listener that runs once the track info returns. It nulls loadTask and currentItem, fills
 * the track-info fields from the item and the result, resets infoScrollY and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264541RemoteInfoLoader implements TrackInfoListener {
	final Radio264541 radio;
	final AudioItem item;
	
	Radio264541RemoteInfoLoader(Radio264541 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup ended before the new values are filled in.
		radio.removeDialog(3);
		radio.loadTask = null;
		radio.currentItem = null;
		radio.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year become empty strings, while title and
		// description still come from the item.
		if ( trackInfo != null ) {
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
		radio.infoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


	
	
	
}
