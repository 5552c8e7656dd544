/*
 * Shows the track-info dialog with only the audio item's title and description, every other field
 * blank, after closing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264131$17 implements Runnable {
	Radio264131$17(Radio264131 radio,AudioItem audioItem) {
		this.radio=radio;
		this.audioItem=audioItem;
	}
	final Radio264131 radio;
	final AudioItem audioItem;
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingTrack();
		// Here prepareTrackInfo runs before the fields are filled.
		radio.prepareTrackInfo();
		radio.trackInfoTitle=audioItem.title;
		radio.trackInfoArtist=radio.trackInfoAlbum=radio.trackInfoYear=radio.trackInfoShoutcast="";
		radio.trackInfoDescription=audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
