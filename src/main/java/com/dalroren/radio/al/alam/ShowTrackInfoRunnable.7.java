/*
 * Fills the activity's track info fields from the audio item alone, with artist, album, year and
 * shoutcast set to empty. It removes dialog 3, resets the views, sets the fields, refreshes and
 * updates, and only then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {    // Shows the track info dialog with only the item's own title and description
	final Radio264213 activity;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Radio264213 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio264213.resetTrackInfoViews(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio264213.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio264213.updateTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
