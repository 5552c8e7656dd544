/*
 * Fills Radio264150's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264150$16 implements TrackInfoListener {
	final Radio264150 radio;
	final AudioItem item;

	Radio264150$16(Radio264150 radio_264150, AudioItem audioItem) {
		radio = radio_264150;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.updateTrackInfoActivityTitle();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from an earlier item are not
		// shown.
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
		radio.refreshProgress();
		radio.showingTrackInfo = true;
		// Here the wrapper is built after all fields are assigned, unlike the Runnable in
		// Radio264150$17.
		radio.createTrackInfoDialogWrapper();
		radio.showDialog(2);
	}
}
