/*
 * Takes a track-info lookup result for one audio item and copies it into the radio screen's
 * track-info fields. It then shows dialog 2 after the progress and track-info dialogs are
 * dismissed.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final Radio264983 radio;
	final AudioItem   item;

	TrackInfoListenerImpl(final Radio264983 radio,
						  final AudioItem   item) {
		this.radio        = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissProgressDialog();

		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoTitle();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialog();
		radio.showDialog(2);
	}
}
