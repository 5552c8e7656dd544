/*
 * When track info arrives for an AudioItem, it removes dialog 3 and clears the Radio264808
 * track-info fields. Title and description come from the item, and artist, album and year come
 * from info, or are empty when info is null. It then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264808$16 implements TrackInfoListener {
	final Radio264808 radio;

	final AudioItem item;

	Radio264808$16(Radio264808 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio264808.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// prepareTrackInfo runs after every field is assigned, and showingTrackInfo is set before
		// the view update.
		Radio264808.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio264808.updateTrackInfoView(radio);
		radio.showDialog(2);
	}
}
