/*
 * Shows the info dialog for an item without track details: removes dialog 3, ends the lookup,
 * blanks artist, title, album and comment, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio264549 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio264549 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.prepareInfoDialog();
		radio.infoItemTitle = item.title;
		radio.infoArtist = "";
		radio.infoTitle = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoItemDescription = item.description;
		radio.applyInfoFields();
		radio.infoDialogShown = true;
		radio.showDialog(2);
	}
}
