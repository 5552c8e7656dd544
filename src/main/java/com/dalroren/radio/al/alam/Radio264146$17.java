/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and the shoutcast field empty; the playing dialogs are removed before the fields are
 * filled.
 */
package com.dalroren.radio.al.alam;

final class Radio264146$17
implements Runnable {

	final private Radio264146 activity;
	final private AudioItem item;

	Radio264146$17(Radio264146 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.killPendingTrackInfo();
		activity.removePlayingDialogs();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.closeTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
