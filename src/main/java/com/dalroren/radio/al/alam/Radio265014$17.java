/*
 * Shows the track-info dialog for one audio item without looked-up details. It closes dialog 3 and
 * the loading dialog, clears artist, album, year and shoutcast, takes title and description from
 * the item, and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265014$17 implements Runnable {
	Radio265014$17(Radio265014 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.dismissLoadingTrackInfoDialog();
		this.outer.adjustSystemBars();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	private final Radio265014 outer;

	private final AudioItem item;
}
