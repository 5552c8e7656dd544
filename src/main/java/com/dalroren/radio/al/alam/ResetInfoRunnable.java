package com.dalroren.radio.al.alam;

final class ResetInfoRunnable implements Runnable {
	final Radio264554 radio;
	final AudioItem audioItem;

	ResetInfoRunnable(Radio264554 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264554.access$5200(radio);
		Radio264554.access$5400(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio264554.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
