/*
 * Fills the radio's track-info fields from the fetched details and the item, refreshes the
 * display, then removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

	/**
	 * Shows the track info dialog once track info has been fetched.
	 */
	final class TrackInfoLoopbackListener implements TrackInfoListener {

		final Radio264982 radio;
		final AudioItem item;

		TrackInfoLoopbackListener(Radio264982 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.updateRadio();
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				// A null result still opens the dialog, with artist, album and year left empty.
				radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.modifySongItem();
			radio.showingTrackInfo = true;
			radio.refreshDisplay();
			radio.showDialog(2);
		}
	}
