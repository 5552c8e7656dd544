/*
 * Removes dialog 3 and calls fastBackward, then fills the outer track-info fields from the item
 * alone, leaving artist, album, year and shoutcast blank, and shows dialog 2. The player listener
 * is registered before the fields are set.
 */
package com.dalroren.radio.al.alam;

final class Radio264219$17 implements Runnable {

	private final Radio264219 outer;
	private final AudioItem item;

	Radio264219$17(Radio264219 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.fastBackward();
		outer.registerPlayerListener();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setAlbumArtImage();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
