/*
 * Shows track info built from the AudioItem alone: dialog 3 is removed, the fields are reset and
 * prepared, title and description come from the item, artist, album, year and shoutcast are
 * blanked, then dialog 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio264813 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio264813 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Display the track info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
