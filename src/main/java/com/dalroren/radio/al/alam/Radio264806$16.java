/*
 * Callback that, once track info arrives, closes the progress dialog, readies the playlist and
 * copies the item's title and description, plus any artist, album and year, into the outer
 * activity's fields before opening the track info dialog.
 */
package com.dalroren.radio.al.alam;

final class Radio264806$16 implements TrackInfoListener {
	final Radio264806 outer;
    final AudioItem item;
	
	Radio264806$16(Radio264806 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Interface callback called when retrieval of track info completes. */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);  // progress dialog
		outer.readyPlaylist();
		
	    outer.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	    	outer.trackInfoArtist = trackInfo.artist;
		    outer.trackInfoAlbum = trackInfo.album;
		    outer.trackInfoYear = trackInfo.year;
	    } else {
	    	// A null result blanks these fields so values from an earlier track are not shown.
	    	outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
	    }

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.resetResponseCount();
		outer.showingTrackInfo = true;
		outer.hideProgress();
		outer.showDialog(2);  // track info dialog
	}
}
