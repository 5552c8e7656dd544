/*
 * Applies one track-info lookup result for an AudioItem to the radio's display fields. Title and
 * description always come from the item; artist, album and year come from the result, or are empty
 * when the result is null.
 */
package com.dalroren.radio.al.alam;

final class TrackDetailsCallback implements TrackInfoListener {
	final Radio264811 radio;
	final AudioItem item;

	TrackDetailsCallback(final Radio264811 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup cleared before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always empty on this path, and the scroll position goes back to
		// the top.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
