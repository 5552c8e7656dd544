/*
 * Callback that fills the activity's track-info fields from a looked-up TrackInfo plus the
 * AudioItem's own title and description. It then shows dialog 2 in place of dialog 3.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoDoneListener implements TrackInfoListener {
    final Radio264809 radio;
    final AudioItem item;
    
    TrackInfoDoneListener(Radio264809 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(trackInfo != null) {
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
        radio.clearStreamInfo();
        radio.showingTrackInfo = true;
        // Called after every field is set, whereas BasicTrackInfoRunnable calls it before setting
        // them.
        radio.updateShoutcastInfoButton();
        radio.showDialog(2);
	}
}
