/*
 * Does the same as the fetched-info listener's null case: title and description come from the
 * item, the other fields are blanked, then dialog 3 is removed and dialog 2 shown.
 */
package com.dalroren.radio.al.alam;

	/**
	 * Shows the track info dialog without fetched track details.
	 */
	final class TrackInfoListenerImpl implements Runnable {

		final Radio264982 radio;
		final AudioItem item;

		TrackInfoListenerImpl(Radio264982 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			radio.updateRadio();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.modifySongItem();
			radio.showingTrackInfo = true;
			radio.refreshDisplay();
			radio.showDialog(2);
		}
	}
