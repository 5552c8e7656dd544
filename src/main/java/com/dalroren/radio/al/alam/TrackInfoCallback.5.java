/*
 * Fills the Radio264126 track-info fields from a TrackInfo result plus the item's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements com.dalroren.radio.al.alam.TrackInfoListener {

	final Radio264126 radio;
	final AudioItem item;

	TrackInfoCallback(Radio264126 activity, AudioItem trackItem) {
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of null, and the dialog is
		// still shown.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.updatePlaylistStatus();
		radio.showDialog(2);
	}
}
