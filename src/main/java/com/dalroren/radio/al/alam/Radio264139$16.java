/*
 * Fills Radio264139's track-info fields for one AudioItem from delivered track info, then swaps
 * dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264139$16
	implements TrackInfoListener
{
	final Radio264139 radio;
	final AudioItem item;

	Radio264139$16(Radio264139 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio264139.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null; title
		// and description always come from the item.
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
		Radio264139.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio264139.access$5400(radio);
		radio.showDialog(2);
	}
}
