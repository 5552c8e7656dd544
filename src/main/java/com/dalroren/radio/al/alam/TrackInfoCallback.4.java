/*
 * Fills the Radio264123 track-info fields from a TrackInfo result and then shows dialog 2. A null
 * result blanks artist, album and year. The title and description always come from the AudioItem,
 * and the shoutcast field is cleared in both cases.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio264123 radio;

	final AudioItem item;

	TrackInfoCallback(final Radio264123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackProgress();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.updateRefreshItem();
		radio.showDialog(2);
	}

}
