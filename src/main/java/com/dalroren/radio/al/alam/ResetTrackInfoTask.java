/*
 * Runnable that clears the radio screen's dialogs and refills its track-info fields from the audio
 * item alone, leaving artist, album, year and shoutcast empty, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ResetTrackInfoTask implements Runnable {
	final Radio264983       radio;
	final AudioItem item;

	ResetTrackInfoTask(final Radio264983       radio,
					   final AudioItem item) {
		this.radio         = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgressDialog();
		radio.dismissTrackInfoDialog();

		radio.trackInfoTitle       = item.title;
		radio.trackInfoArtist      = "";
		radio.trackInfoAlbum       = "";
		radio.trackInfoYear        = "";
		radio.trackInfoShoutcast   = "";
		radio.trackInfoDescription = item.description;

		// The fields are assigned before the title update and showDialog(2) run.
		radio.updateTrackInfoTitle();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
