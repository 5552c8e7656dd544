/*
 * Handles a track-info result for one audio item: removes dialog 3, calls fastBackward, fills the
 * outer track-info fields from the result and the item, then shows dialog 2. A null result leaves
 * artist, album and year empty, and the shoutcast field is cleared in every case.
 */
package com.dalroren.radio.al.alam;

final class Radio264219$16 implements TrackInfoListener {

	private final Radio264219 outer;
	private final AudioItem item;

	Radio264219$16(Radio264219 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.fastBackward();
		outer.trackInfoTitle = item.title;
		if (trackInfo == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setAlbumArtImage();
		outer.showingTrackInfo = true;
		outer.registerPlayerListener();
		outer.showDialog(2);
	}

}
