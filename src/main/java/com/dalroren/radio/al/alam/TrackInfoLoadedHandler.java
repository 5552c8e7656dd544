package com.dalroren.radio.al.alam;

/**
 * Fills the screen's track-info fields from one playlist item and the fetched TrackInfo, closes
 * the pending dialogs, and shows dialog 2 with the formatted text; title and description always
 * come from the item.
 */
final class TrackInfoLoadedHandler implements TrackInfoListener {

	final Radio264115 outer;
	final AudioItem item;
	
	TrackInfoLoadedHandler(Radio264115 screen, AudioItem playlistItem) {
		outer = screen;
		item = playlistItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.closeGettingTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, not null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.closeTrackInfoDialog();
		outer.showDialog(2);	
	}
	
}
