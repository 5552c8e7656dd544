/*
 * Fills the track info of the given Radio264137 from the item alone, title and description, and
 * blanks artist, album, year and shoutcast. It then refreshes the views and shows dialog 2, after
 * removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio264137 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio264137 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }
    @Override public final void run() {
		radio.removeDialog(3);
    	Radio264137.clearTrackInfo(radio);
    	Radio264137.dismissTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	Radio264137.refreshTrackInfoViews(radio);
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
	
}
