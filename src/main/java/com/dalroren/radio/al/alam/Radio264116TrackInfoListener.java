/*
 * Listener that, when track info arrives, removes dialog 3, copies the item's title and
 * description plus any artist, album and year into the outer Radio264116, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264116TrackInfoListener implements TrackInfoListener {

	final Radio264116 outer;
	private final AudioItem item;
	
	Radio264116TrackInfoListener(Radio264116 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio264116.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year as empty strings
		// rather than null.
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
		Radio264116.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio264116.access$5400(outer);
		outer.showDialog(2);
	}
}
