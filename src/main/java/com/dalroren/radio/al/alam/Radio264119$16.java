/*
 * Handles a track-info result for one AudioItem. It removes dialog 3 and resets the activity's
 * track-info fields, fills them from the result (empty strings when it is null) plus the item's
 * title and description, refreshes the views, then prepares and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264119$16 implements TrackInfoListener {
	final Radio264119 radio;
	final AudioItem item;
	
	Radio264119$16(final Radio264119 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		/**
		 * Ensure this dialog doesn't reappear when the activity is
		 * reconstructed.
		 */
		radio.removeDialog(3);
		Radio264119.resetTrackInfoState(radio);
		radio.trackInfoTitle=item.title;
		if (null != result) {
			radio.trackInfoArtist=result.artist;
			radio.trackInfoAlbum=result.album;
			radio.trackInfoYear=result.year;
		} else {
			radio.trackInfoArtist="";
			radio.trackInfoAlbum="";
			radio.trackInfoYear="";
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		Radio264119.updateTrackInfoViews(radio);
		radio.showingTrackInfo=true;
		Radio264119.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
