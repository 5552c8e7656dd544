/*
 * Fills the radio's track-info fields from the item's title and description and, when given, the
 * fetched artist, album and year, then closes dialog 3 and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265016$16 implements TrackInfoListener {

	final Radio265016 radio;
	final AudioItem item;

	Radio265016$16(final Radio265016 outer,final AudioItem item) {
		
		radio = outer;
		this.item = item;
		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		radio.removeFromMemory();
		radio.resetTrackInfoDialog();
		radio.infoTitle = item.title;
		if (trackInfo != null) {

			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;

		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";

		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.postInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}


}
