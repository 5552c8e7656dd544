/*
 * Runnable that removes dialog 3, fills the outer Radio264116's track info from the item's title
 * and description with the other fields blanked, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264116ResetTask implements Runnable {

	final Radio264116 outer;
	private final AudioItem item;
	
	Radio264116ResetTask(Radio264116 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio264116.access$5200(outer);
		Radio264116.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio264116.access$5000(outer);
		// The flag is set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
