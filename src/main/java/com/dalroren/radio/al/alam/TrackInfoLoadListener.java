/*
 * Shows an item's track details: title and description come from the item, while artist, album and
 * year come from the TrackInfo, or are empty strings when it is null.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio264137 radio;
    final AudioItem item;
    TrackInfoLoadListener(Radio264137 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);
    	Radio264137.clearTrackInfo(radio);
    	radio.trackInfoTitle = item.title;
    	if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
    	} else {
    		radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	// The views are refreshed and showingTrackInfo is set before dialog 2 is shown.
    	Radio264137.refreshTrackInfoViews(radio);
    	radio.showingTrackInfo = true;
    	Radio264137.dismissTrackInfoDialog(radio);
    	radio.showDialog(2);
    }
}
