/*
 * Track info callback for one audio item: it closes dialog 3, re-enables the menu item, fills the
 * outer object's track fields from the TrackInfo, or blanks artist, album and year when it is
 * null, then refreshes and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265021$16 implements TrackInfoListener {
	final Radio265021 outer;

	Radio265021$16(Radio265021 radio265021, AudioItem audioItem) {
		outer = radio265021;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.enableTrackInfoMenuItem();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.playServiceBusy();
		outer.showDialog(2);
	}

	final AudioItem item;
}
