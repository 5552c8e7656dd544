/*
 * Fills the track-info fields from a looked-up track and opens dialog 2 after closing dialog 3;
 * the Shoutcast field is always blank.
 */
package com.dalroren.radio.al.alam;

final class Radio264131$16 implements TrackInfoListener {
	Radio264131$16(Radio264131 radio,AudioItem audioItem) {
		this.radio=radio;
		this.audioItem=audioItem;
	}
	final Radio264131 radio;
	final AudioItem audioItem;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearPendingTrack();
		radio.trackInfoTitle=audioItem.title;
		if( trackInfo!=null ) {
			radio.trackInfoArtist=trackInfo.artist;
			radio.trackInfoAlbum=trackInfo.album;
			radio.trackInfoYear=trackInfo.year;
		} else {
			// A null result still shows the dialog, with blanks plus the item's own title and
			// description.
			radio.trackInfoArtist=radio.trackInfoAlbum=radio.trackInfoYear="";
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo=true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
