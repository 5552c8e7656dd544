/*
 * Fills the radio's track info fields from a fetched TrackInfo plus the item's own title and
 * description, then refreshes the views and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoReceiver implements TrackInfoListener {

	final Radio264148 radio;
	final AudioItem item;

	TrackInfoReceiver(Radio264148 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearPendingInfo();

		radio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, the dialog is prepared after the fields are set and the views
		// refreshed.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
