/*
 * Shows the track-info dialog for one AudioItem without looked-up details, taking title and
 * description from the item.
 */
package com.dalroren.radio.al.alam;

final class Radio264139$17
	implements Runnable
{
	final Radio264139 radio;
	final AudioItem item;
	
	
	Radio264139$17(Radio264139 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264139.access$5200(radio);
		Radio264139.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// Set to empty strings so no values from an earlier item remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264139.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
