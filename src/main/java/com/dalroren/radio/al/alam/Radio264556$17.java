/*
 * Fills the radio's track info with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. It hides the progress before filling the fields, then refreshes the
 * display and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264556$17 implements Runnable {
	final Radio264556 radio;
	final AudioItem trackInfoItem;
	Radio264556$17(Radio264556 radio, AudioItem audioItem) {
		this.radio = radio;
		this.trackInfoItem = audioItem;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio264556.resetTrackInfo(this.radio);
		Radio264556.hideTrackInfoProgress(this.radio);
		this.radio.trackInfoTitle = this.trackInfoItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.trackInfoItem.description;
		Radio264556.updateTrackInfoDisplay(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
