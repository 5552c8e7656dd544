/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo, then shows dialog 2
 * after removing dialog 3. A null TrackInfo gives empty artist, album and year. Unlike
 * ShowTrackInfoRunnable, prepareTrackInfoDialog runs after applyTrackInfo, just before the dialog
 * is shown.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio264813 owner;
	final AudioItem item;

	TrackInfoDialogListener(Radio264813 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * Display the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
