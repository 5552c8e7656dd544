/*
 * Runnable that swaps dialog 3 for dialog 2 on the activity, filling the track-info fields from
 * one AudioItem's title and description.
 */
package com.dalroren.radio.al.alam;

final class Radio264223$17 implements java.lang.Runnable {

	final Radio264223 radio;
	final AudioItem item;
	
	Radio264223$17(Radio264223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfoViews();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		// Fields the item doesn't supply are blanked so values from an earlier track don't appear
		// in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
