/*
 * Replaces the track info held by a Radio264541 with the given AudioItem's title and description,
 * blanking the other fields, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio264541 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio264541 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the track state reset and its dialog dismissed before the new
		// fields are set, so the new values are not wiped out again.
		radio.removeDialog(3);
		Radio264541.resetTrackInfo(radio);
		Radio264541.dismissTrackDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264541.updateTrackInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	
	
	
}
