/*
 * Sets the Radio264126 track-info fields from the AudioItem alone, with title and description, and
 * blanks artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoTask implements Runnable {

	final Radio264126 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio264126 activity, AudioItem trackItem) {
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoTimeout();
		radio.updatePlaylistStatus();
		// Only the item's own title and description are shown; the other fields are emptied so
		// nothing is left over from an earlier track.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
