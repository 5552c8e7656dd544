/*
 * Fills the Radio265007 track-info fields from a lookup result and from the item's title and
 * description, then closes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoHandler implements TrackInfoListener {
	final Radio265007 outer;
	final AudioItem item;

	TrackInfoHandler(final Radio265007 radio, final AudioItem _item) {
		this.outer = radio;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopRefreshSpinner();
		this.outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, so the dialog still opens with the
		// item's title.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.prepareTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoState();
		this.outer.showDialog(2);
	}
}
