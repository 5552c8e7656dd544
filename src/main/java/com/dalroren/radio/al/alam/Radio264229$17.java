/*
 * Shows an AudioItem's title and description without fetched track info: it closes dialog 3,
 * blanks the artist, album, year and shoutcast fields, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264229$17 implements Runnable {
	final AudioItem item;

	final Radio264229 radio;

	Radio264229$17(Radio264229 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio264229.access$5200(this.radio);
		Radio264229.access$5400(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio264229.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
