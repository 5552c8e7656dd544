/*
 * When track info arrives, closes dialog 3, fills the radio's trackInfo fields and opens the track
 * info dialog. Title and description always come from the item, artist, album and year come from
 * info or are blanked when info is null, and the shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264136$16 implements TrackInfoListener {
	final Radio264136 radio;
	final AudioItem item;

	Radio264136$16(final Radio264136 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideShoutCastTrackTitle();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {// none found, at least show the title
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.possibleShowShoutcastTrackTitle();
		radio.showDialog(2);// track info dialog
	}
}
