/*
 * Shows the track-info dialog using only the item's own title and description, with song, artist,
 * album and comment cleared, after closing dialog 3, the progress display and the track-info
 * thread.
 */
package com.dalroren.radio.al.alam;

final class Radio264130ShowInfoRunnable implements Runnable {

	Radio264130ShowInfoRunnable(Radio264130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgress();
		radio.clearTrackInfoThread();
		radio.trackInfoTitle = item.title;
		radio.trackInfoSong = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoComment = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final Radio264130 radio;
	final AudioItem item;
}
