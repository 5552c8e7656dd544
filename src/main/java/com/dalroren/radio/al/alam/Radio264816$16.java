/*
 * Fills the activity's track fields from an AudioItem and its received TrackInfo, then shows
 * dialog 2; the title and description always come from the item.
 */
package com.dalroren.radio.al.alam;

	final class Radio264816$16 implements TrackInfoListener {
		final Radio264816 radio;

		final AudioItem item;

		Radio264816$16(Radio264816 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			
			radio.releaseTrackInfoDialog();
	
			radio.trackTitle = item.title;
			if (trackInfo != null) {
				radio.trackArtist = trackInfo. artist;
				radio.trackAlbum = trackInfo. album;
				radio.trackYear = trackInfo. year;
			} else {
				// A null result still shows the dialog, with blank artist, album and year.
				radio.trackArtist = radio.trackAlbum = radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			
			radio.prepareTrackInfoDialog();
		
			radio.showingTrackInfo = true;
			radio.updatePlayerControls();
			radio.showDialog(2);
		}
	}
