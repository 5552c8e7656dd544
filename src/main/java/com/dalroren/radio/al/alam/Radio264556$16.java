/*
 * On receiving track info, closes dialog 3, resets the radio's track-info fields and refills them
 * from the audio item and the result, using empty strings when the result is null. It then
 * refreshes the display, hides the progress indicator and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264556$16 implements TrackInfoListener {
	final Radio264556 radio;
	final AudioItem trackInfoItem;
	Radio264556$16(Radio264556 radio, AudioItem audioItem) {
		this.radio = radio;
		this.trackInfoItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio264556.resetTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.trackInfoItem.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.trackInfoItem.description;
		Radio264556.updateTrackInfoDisplay(this.radio);
		this.radio.showingTrackInfo = true;
		Radio264556.hideTrackInfoProgress(this.radio);
		this.radio.showDialog(2);
	}
}
