/*
 * Runnable that closes the screen's dialogs, fills its track-info fields from the playlist item
 * alone, with artist, album, year and Shoutcast blank, formats them and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio264115 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio264115 screen, AudioItem playlistItem) {
		outer = screen;
		item = playlistItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closeGettingTrackInfoDialog();
		outer.closeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
