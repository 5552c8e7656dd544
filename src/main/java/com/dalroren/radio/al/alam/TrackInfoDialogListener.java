/*
 * Receives a track info result and fills the activity's track info fields from it, adding the
 * audio item's title and description. It follows the same order as ShowTrackInfoRunnable: remove
 * dialog 3, reset, fill, refresh, update, show dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoDialogListener implements TrackInfoListener {    // Callback method for when it finishes
	final Radio264213 activity;
	final AudioItem audioItem;

	TrackInfoDialogListener(Radio264213 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Radio264213.resetTrackInfoViews(activity);
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio264213.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio264213.updateTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
