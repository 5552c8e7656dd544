/*
 * Fills the activity's track info fields from an item's title and description plus any artist,
 * album and year in the result, then closes dialog 3 and opens dialog 2 to show them.
 */
package com.dalroren.radio.al.alam;

final class Radio264108$16 implements TrackInfoListener {
	final Radio264108 outer;
	final AudioItem item;
    
    Radio264108$16(Radio264108 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

		outer.resetTrackInfo();
		
        // Fill in whatever track metadata we have
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;

        outer.prepareTrackInfo();
        // The fields are filled and prepared before the flag is set, the view is updated and the
        // dialog opens.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoView();
        outer.showDialog(2);
    }
}
