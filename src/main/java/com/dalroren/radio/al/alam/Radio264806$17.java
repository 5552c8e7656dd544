package com.dalroren.radio.al.alam;

final class Radio264806$17 implements Runnable {
	final Radio264806 outer;
	final AudioItem item;
	
	Radio264806$17(Radio264806 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Shows the track info dialog with the audio item's own title and description only. */
	@Override
	public final void run() {
		outer.removeDialog(3);  // progress dialog
		outer.readyPlaylist();
		outer.hideProgress();
		
	    // These are the same fields the track-info callback fills, but artist, album, year and
	    // shoutcast are always empty here.
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;

	    outer.resetResponseCount();
		outer.showingTrackInfo = true;
		outer.showDialog(2);  // track info dialog
	}

}
