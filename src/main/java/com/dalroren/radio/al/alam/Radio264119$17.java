/*
 * Shows dialog 2 with only the item's title and description and with empty artist, album, year and
 * shoutcast fields, after removing dialog 3; unlike the TrackInfo callback, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.dalroren.radio.al.alam;

final class Radio264119$17 implements Runnable {
	final Radio264119 radio;
	final AudioItem item;
	
	Radio264119$17(Radio264119 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void run() {
		/*
		 * Ensure this dialog doesn't reappear when the activity is
		 * reconstructed.
		 */
		radio.removeDialog(3);
		Radio264119.resetTrackInfoState(radio);
		Radio264119.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		Radio264119.updateTrackInfoViews(radio);
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
