/*
 * Fills radio's track-info fields from a received TrackInfo and the item, then shows dialog 2. A
 * null TrackInfo leaves song, artist and album empty, so the dialog still opens with the item's
 * title and description.
 */
package com.dalroren.radio.al.alam;

final class Radio264130TrackInfoListener implements TrackInfoListener {

	Radio264130TrackInfoListener(Radio264130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissProgress();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoSong = trackInfo.song;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
		} else {
			radio.trackInfoSong = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoThread();
		radio.showDialog(2);
	}
	
	final Radio264130 radio;
	final AudioItem item;
}
