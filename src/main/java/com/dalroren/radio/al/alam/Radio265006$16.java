/*
 * When track info arrives, closes dialog 3 and fills the outer screen's track-info fields for one
 * AudioItem, then shows dialog 2 with auto-dismiss.
 */
package com.dalroren.radio.al.alam;

final class Radio265006$16 implements TrackInfoListener {
	final Radio265006 outer;
	final AudioItem item;

	Radio265006$16(Radio265006 this$0, AudioItem val$item) {
		super();
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.disableStreamLength();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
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
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoDialogVars();
		outer.showingTrackInfo = true;
		outer.startAutoDismiss();
		outer.showDialog(2);
	}
}
