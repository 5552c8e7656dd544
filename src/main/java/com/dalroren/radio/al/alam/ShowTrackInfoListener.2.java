/*
 * Fills the radio's info fields once a track-info lookup finishes and shows dialog 2 after
 * removing dialog 3. A null result blanks artist, title and album, while the item's title and
 * description are always used.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoListener implements TrackInfoListener {

	final Radio264549 radio;
	final AudioItem item;

	ShowTrackInfoListener(Radio264549 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.finishTrackInfoLookup();
		radio.infoItemTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoTitle = trackInfo.title;
			radio.infoAlbum = trackInfo.album;
		} else {
			radio.infoArtist = "";
			radio.infoTitle = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoItemDescription = item.description;
		radio.applyInfoFields();
		radio.infoDialogShown = true;
		radio.prepareInfoDialog();
		radio.showDialog(2);
	}
}
