/*
 * Shows an item's details without looked-up data: closes dialog 3, takes title and description
 * from the item, blanks artist, album, year and shoutcast, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265021$17 implements Runnable {
	final Radio265021 outer;

	Radio265021$17(Radio265021 radio265021, AudioItem audioItem) {
		outer = radio265021;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.enableTrackInfoMenuItem();
		outer.playServiceBusy();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
