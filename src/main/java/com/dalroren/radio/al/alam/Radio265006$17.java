/*
 * Closes dialog 3 and shows dialog 2 for an AudioItem using only its title and description,
 * blanking artist, album, year and shoutcast, with auto-dismiss started.
 */
package com.dalroren.radio.al.alam;

final class Radio265006$17 implements Runnable {
	final Radio265006 outer;
	final AudioItem item;

	Radio265006$17(Radio265006 this$0, AudioItem val$item) {
		super();
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.disableStreamLength();
		outer.startAutoDismiss();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoDialogVars();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
