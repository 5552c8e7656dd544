/*
 * Shows the track-info dialog for one audio item without looked-up details: only the item's title
 * and description are filled, and every other field is blanked.
 */
package com.dalroren.radio.al.alam;

final class Radio264814$17 implements Runnable {

	final Radio264814 radio;
	final AudioItem item;
	
	
	Radio264814$17(Radio264814 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
        // Dismiss progress indicator
        radio.removeDialog(3);
        Radio264814.access$5200(radio);
        Radio264814.access$5400(radio);

		radio.trackInfoTitle = item.title;
        // These values match the null-info branch of Radio264814$16.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264814.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
