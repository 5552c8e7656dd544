/*
 * Fills the radio's track-info fields for one audio item once a lookup answers, then replaces the
 * progress dialog with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264814$16 implements TrackInfoListener {
	final Radio264814 radio;
	final AudioItem item;
	
	Radio264814$16(Radio264814 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

    	// Dismiss progress indicator
        radio.removeDialog(3);

        Radio264814.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with album, artist and year blanked, while the
        // title and description always come from the item.
        if (null == trackInfo) {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
        }
        else {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264814.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264814.access$5400(radio);
        radio.showDialog(2);
    }
}
