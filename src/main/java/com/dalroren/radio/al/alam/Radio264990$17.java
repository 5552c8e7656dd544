package com.dalroren.radio.al.alam;

final class Radio264990$17 implements Runnable {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990$17(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; every other track-info field
		// is blank.
		radio.removeDialog(3);
		Radio264990.access$5200(radio);
		Radio264990.access$5400(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio264990.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
